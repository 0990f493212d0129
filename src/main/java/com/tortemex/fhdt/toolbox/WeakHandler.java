/*
 * A main-looper Handler that holds its owner only through a WeakReference. Subclasses read the
 * owner with getOwner() and get null once it has been collected.
 */
package com.tortemex.fhdt.toolbox;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * 主线程 Handler，只弱引用它的所有者，所以待处理的消息不会让 Activity/Fragment 无法回收。
 * 所有者已被回收时 getOwner() 返回 null，子类应丢弃该消息。
 */
public class WeakHandler<T> extends Handler {

	private final WeakReference<T> mOwner;

	public WeakHandler(T owner) {
		super(Looper.getMainLooper());
		mOwner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return mOwner.get();
	}
}
