package com.zenretor.android.agilialib;

public class SingleWorker{

	public interface SingleWorkerRunnable {
		public Object run (Object data);
	}
	
    
    private Object		result=null;
    private Thread		workingThread=null;
	private SingleWorkerRunnable
						workerRunnable=null;
	private int			timeout=60000;
	
	
	/**
	 * timeoutInMsec is passed to join; 0 waits without limit.
	 */
	public SingleWorker (SingleWorkerRunnable worker, int timeoutInMsec){
		timeout=timeoutInMsec;
		workerRunnable=worker;
	}
	
	
	/**
	 * A call made while the previous thread is still alive joins that thread instead of starting a
	 * new one, and param is then ignored. After a timeout the stored result is null unless a run
	 * has finished meanwhile, which can be an earlier run that was still going.
	 */
	public Object StartWork (final Object param){
		Thread 			th;
		Object			o=null;
		Runnable        r=new Runnable (){
			
			@Override
			public void run() {
				// Cleared first, so a run that throws gives null and not an earlier run's value.
				result=null;
				try {
					result=workerRunnable.run(param);
				} catch (Exception e){
				}
			}
		};

		synchronized (this) {
			if ((workingThread==null)||(!workingThread.isAlive())){
				workingThread=new Thread (r);
				workingThread.start();
			}
			th=workingThread;
		}

		try {
			th.join(timeout);
		} catch (Exception e) {
			// Keeps the caller's interrupt status, so this null can be told from a null result.
			Thread.currentThread().interrupt();
			synchronized (this) {
				workingThread=null;
				return o;
			}
		}
		// Cleared even after a timeout, so the next call starts a new thread while the old one may
		// still be running.
		synchronized (this) {
			workingThread=null;
		}
		o=result;
		return o;
	}
	

	
}
