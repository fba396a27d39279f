/*
 * Key names for the parameters of a DRM authorization request, covering the method name, resource
 * name, ID, type and version, book version and source, plus a flag to suppress toasts.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * DRM授权相关的参数键名
 */
public class DrmParamKeys 
{
	public static final String DRM_AUTH_METHOD = "getDRMAuth";
	public static final String RESOURCE_NAME = "resourceName";
	public static final String RESOURCE_ID = "resourceId";
	public static final String RESOURCE_TYPE = "resourceType";
	public static final String RESOURCE_VERSION = "resourceVersion";
	public static final String BOOK_VERSION = "bookVersion";
	public static final String NOT_SHOW_TOAST = "notShowToast";
	public static final String BOOK_SRC = "bookSrc";
}
