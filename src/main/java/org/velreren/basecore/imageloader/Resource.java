package org.velreren.basecore.imageloader;

/**
 * The result a {@link CustomRunnable} delivers.
 */
public class Resource<T> {
}
