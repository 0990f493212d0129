/*
 * Static helper that clears a Picasso instance's memory cache; the package declaration is what
 * grants access to the field.
 */
package com.squareup.picasso;

/**
 * Picasso 的内存缓存字段只在包内可见，所以这个工具类放在 Picasso 的包里。
 */
public class PicassoTools {

	/** 清空该 Picasso 实例的内存图片缓存 */
	public static void clearCache(Picasso picasso) {
		picasso.cache.clear();
	}
}
