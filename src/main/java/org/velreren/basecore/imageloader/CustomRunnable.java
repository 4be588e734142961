package org.velreren.basecore.imageloader;

/**
 * Runnable with an identity and a sub identity that delivers a result.
 * Override getSubIdentity method to return a sub identity for runnable subclass and override getResult()
 */
public abstract class CustomRunnable implements Runnable{

	/**
	 * Identity defaults to the instance itself, so two runnables share an identity only if they
	 * are the same object.
	 */
	public Object getIdentity(){
		return this;
	}

	abstract String getSubIdentity();
	
	/**
	 * Does nothing by default.
	 */
	@Override
	public void run() {
	}

	abstract void onResult(Resource<?> res,boolean onMainThread);
	
	abstract Resource<?> getResult();
}
