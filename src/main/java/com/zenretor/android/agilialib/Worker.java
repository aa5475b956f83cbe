/*
 * Bundles a unit of background work with how its result is delivered: an IThreadFunction that
 * produces an Object, plus an optional Handler and ICallBack, and for the five-argument
 * constructor a View and key matching onUIWorkDone's parameters. Fields are set only by
 * constructors and read through getters.
 */
package com.zenretor.android.agilialib;

import android.os.Handler;
import android.view.View;

public class Worker {
	public interface IThreadFunction {
		public Object doWork();
	}

	public interface ICallBack {
		public void onWorkDone(Object ret);

		public void onUIWorkDone(Object ret, View view, Object key);
	}

	private Handler					handler		= null;

	private IThreadFunction	threadFct	= null;
	private ICallBack				callBack	= null;
	private View view	= null;
	private Object key	= null;
	

	public Worker(Handler handler, IThreadFunction threadFct, ICallBack callBack) {
		this.handler = handler;
		this.threadFct = threadFct;
		this.callBack = callBack;
	}
	
	public Worker(View view, Object key, Handler handler, IThreadFunction threadFct, ICallBack callBack) {
		this.handler = handler;
		this.threadFct = threadFct;
		this.callBack = callBack;
		this.view = view;
		this.key = key;
	}

	/**
	 * Only the work function is set here, so getHandler, getCallBack, getView and getKey all
	 * return null.
	 */
	public Worker(IThreadFunction threadFct) {
		this.threadFct = threadFct;

	}

	IThreadFunction getThreadFunction() {
		return threadFct;
	}

	ICallBack getCallBack() {
		return callBack;
	}

	Handler getHandler() {
		return handler;
	}
	public View getView()
	{
		return view;
	}
	public Object getKey()
	{
		return key;
	}
}
