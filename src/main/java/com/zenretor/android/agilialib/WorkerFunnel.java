package com.zenretor.android.agilialib;

import java.util.Vector;

/**
 * WorkerFunnel allows you to put all your request into wait state and manage when you want to proceed them
 */
public class WorkerFunnel {
	
	/**
	 * Number of workers currently running on their own threads. It is only read and changed while
	 * holding the queue lock.
	 */
	private int count=0;
	private int maxCount=0;
	private final Vector<Worker> queue=new Vector<Worker>();
	
	/**
	 * Initialize the funnel requesting the maximum number of request the funnel should process per time
	 * @param maxCount
	 */
	public WorkerFunnel(int maxCount) {
		this.maxCount=maxCount;
	}
	
	/**
	 * Clear all elements in the queue
	 */
	public void clearWorkers(){
		// notify() wakes one thread waiting on the queue monitor, if any. Workers that are already
		// running are not stopped.
		synchronized (queue) {
			queue.clear();
			queue.notify();
		}
	}
	
	/**
	 * The caller may already hold the queue lock (addWorker, addPriorityWorker, or the finally
	 * block of a finishing worker). The lock is reentrant, so the increment does not block in
	 * those cases.
	 */
	private void runWorker(final Worker worker){
		synchronized (queue) {
			count++;
		}
		
		Runnable runnable=new Runnable() {
			
			public void run() {
				Object obj=null;
				
				try{
					// If doWork throws, obj stays null, and the callbacks below still run and
					// receive null.
					obj=worker.getThreadFunction().doWork();
				}catch(RuntimeException e){
					
				}catch (Exception e) {
					
				}finally {
					// The count is decremented and the next queued worker is started in one locked
					// step. A concurrent addWorker therefore cannot push the number of running
					// workers past maxCount.
					synchronized (queue) {
						count--;
						
						if(queue.size()>0){
							if(count<maxCount){
								// The head of the queue runs first. Priority workers were inserted
								// at index 0, so they go before normal ones.
								Worker w=queue.firstElement();
								queue.removeElementAt(0);
								
								runWorker(w);
							}
						}
					}
				
					final Object ret=obj;

					
					// The callbacks are delivered through the worker's handler, so they run on
					// that handler's thread and not on the worker thread. If there is no handler
					// or no callback, nothing is delivered.
					if(worker.getHandler()!=null && worker.getCallBack()!=null)
						try {
							worker.getHandler().post(new Runnable() {
								
								public void run() {
									// Each callback is wrapped separately, so a failure in
									// onWorkDone does not stop onUIWorkDone from being called.
									try{
										worker.getCallBack().onWorkDone(ret);
									}catch(Exception e){}
									
									try{
										worker.getCallBack().onUIWorkDone(ret,worker.getView(),worker.getKey());
									}catch(Exception e){}
								}
							});
							
						} catch (Exception e) {
						}
				}
			}
		};
		
		Thread th=new Thread(runnable);
		th.start();
	}
	
	/**
	 * Add worker request to the end of the queue
	 * @param worker
	 */
	public void addWorker(Worker worker){
		synchronized (queue) {
			// A free slot means the worker starts at once; otherwise it waits in the queue until a
			// running worker finishes.
			if(count<maxCount){
				runWorker(worker);
			}else{
				queue.addElement(worker);
			}
		}
	}
	
	/**
	 * Add worker request to the start of the queue
	 * @param worker
	 */
	public void addPriorityWorker(Worker worker){
		synchronized (queue) {
			if(count<maxCount){
				runWorker(worker);
			}else{
				queue.add(0,worker);
			}
		}
	}
}
