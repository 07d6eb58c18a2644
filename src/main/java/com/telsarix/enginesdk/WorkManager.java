/*
 * Runs queued work objects one at a time on a single background thread and reports each outcome
 * through done() on the main thread. register appends to a FIFO list guarded by the manager's
 * monitor and notifies the worker; the worker takes the head, marks it current, calls start()
 * outside the lock and then posts the completion. Timeouts, unregister and destroy each either
 * pull an element still in the list or ask the worker to cancel the current one, and they post
 * done() only when that removal or cancel succeeds. A successful sharable result is also handed to
 * equal queued objects, so those finish without running.
 */
package com.telsarix.enginesdk;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public class WorkManager
{
	/**
	 * Set to null by destroy(); register, unregister and destroy check for that and throw
	 * IllegalStateException.
	 */
	private LinkedList<WorkElement> workList = new LinkedList<WorkElement>();
	/**
	 * Timeout runnables and every done() callback are posted here, so callbacks run on the main
	 * looper and never on the worker thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private WorkerThread worker = new WorkerThread();
	
	public WorkManager()
	{
		// The thread starts as soon as the manager is built, and destroy() is the only place that
		// stops it.
		worker.start();
	}

	public synchronized int register(WorkObject object)
	{
		if(object == null) throw new IllegalArgumentException("object is null");
		if(workList == null) throw new IllegalStateException("WorkManager destroyed");
		// Duplicatable objects skip both checks and may be queued any number of times; the equals
		// used is WorkObject's digest overload, not identity.
		if(!object.isDuplicatable())
		{
			// an equal work object is already queued or running
			if(getWorkElement(object) != null) return SDKResultCode.RET_DUPLICATION;
			WorkElement current = worker.getCurrent();
			if(current != null && current.getWorkObject().equals(object)) return SDKResultCode.RET_DUPLICATION;
		}
		final WorkElement element = new WorkElement(object);
		// A value of 0 means no timer; otherwise it is a postDelayed delay in milliseconds, so
		// 5000 fires about five seconds after registration, even if the element is still waiting
		// in the list.
		long timeOutValue = object.getTimeOutValue();
		if(timeOutValue != 0)
		{
			element.setTimeoutRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					// A successful remove means the element never started, so it can be reported
					// at once; otherwise it is reported only if it is still current and its
					// cancel() returns 0.
					if(remove(element)){
						element.getWorkObject().done(
							new WorkObject.Result(SDKResultCode.RET_TIMED_OUT));
					}
					else {
						if(worker.cancel(element, SDKResultCode.RET_TIMED_OUT) == 0){
							element.getWorkObject().done(
								new WorkObject.Result(SDKResultCode.RET_TIMED_OUT));
						}
					}
				}
			});
			if(!handler.postDelayed(element.getTimeoutRunnable(), timeOutValue))
			{
				// When the timer cannot be posted, the element is not queued and no done()
				// follows.
				return -1;
			}
		}
		// Reads the result only when it runs, which is why complete() calls setResult before
		// posting it.
		element.setCompleteRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				object.done(element.getResult());
			}
		});
		if(!workList.add(element))
		{
			return -1;
		}
		worker.wakeUp();
		return 0;
	}
	
	/**
	 * Returns 0 after cancelling a queued object or a running one that accepts, the nonzero
	 * cancel() value of a running one that refuses, and -1 when the object is neither queued nor
	 * current.
	 */
	public synchronized int unregister(WorkObject object)
	{
		if(object == null) throw new IllegalArgumentException("object is null");
		if(workList == null) throw new IllegalStateException("WorkManager destroyed");
		int ret = 0;
		// Matches by identity, not digest equality, so an equal but distinct object is left
		// queued.
		final WorkElement element = extractWorkElement(object);
		if(element != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					element.getWorkObject().done(
						new WorkObject.Result(SDKResultCode.RET_CANCEL_WAITING));
				}
			});
		}
		else
		{
			final WorkElement current = worker.getCurrent();
			if(current != null && current.getWorkObject() == object)
			{
				ret = worker.cancel(current, SDKResultCode.RET_CANCEL);
				if(ret == 0)
				{
					handler.post(new Runnable(){
						@Override
						public void run()
						{
							current.getWorkObject().done(new WorkObject.Result(SDKResultCode.RET_CANCEL));						
						}});
				}
			}
			else
			{
				ret = -1;
			}
		}
		return ret;
	}
	
	public void destroy()
	{
		WorkerThread worker = null;
		synchronized (this)
		{
			if(workList == null) throw new IllegalStateException("WorkManager already destroyed");
			// Clearing running first lets the worker leave its loop after the wakeUp below instead
			// of waiting again.
			this.worker.stopRunning();
			this.clearList();
			// If the running object refuses cancel(), it is left to finish, and its completion is
			// still posted through its complete runnable.
			WorkElement element = this.worker.cancelCurrent();
			if(element != null)
			{
				handler.post(new Runnable(){
					@Override
					public void run()
					{
						element.getWorkObject().done(new WorkObject.Result(SDKResultCode.RET_CANCEL));						
					}});
			}
			this.worker.wakeUp();
			worker = this.worker;
			this.worker = null;
			workList = null;
		}
		// The join happens after leaving the monitor because the worker's loop takes that same
		// monitor in remove() and wait(); joining while holding it would deadlock.
		try
		{
			worker.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	private synchronized void clearList()
	{
		// Peeks rather than polls so remove() does the unlinking and timer removal; each pass
		// shrinks the list, so the loop ends once every element is reported.
		while(workList.size() != 0)
		{
			final WorkElement element = workList.peekFirst();
			if(this.remove(element))
			{
				handler.removeCallbacks(element.getTimeoutRunnable());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						element.getWorkObject().done(new WorkObject.Result(SDKResultCode.RET_CANCEL_WAITING));
					}
				});
			}
		}
	}
	
	/**
	 * Returns false when the element has already left the list, which is how the timeout runnable
	 * tells a waiting element from a started one.
	 */
	private synchronized boolean remove(WorkElement element)
	{
		boolean removed = workList.remove(element);
		if(removed)
		{
			handler.removeCallbacks(element.getTimeoutRunnable());
		}
		return removed;
	}
	
	private synchronized WorkElement getWorkElement(WorkObject object)
	{
		for(WorkElement element : workList)
		{
			if(element.workObject.equals(object))
			{
				return element;
			}
		}
		return null;
	}
	
	private synchronized WorkElement extractWorkElement(WorkObject object)
	{
		for(WorkElement element : workList)
		{
			if(element.workObject == object)
			{
				workList.remove(element);
				handler.removeCallbacks(element.getTimeoutRunnable());
				return element;
			}
		}
		return null;
	}
	
	// The element becomes the worker's current one under the same lock, so unregister, a timeout or
	// register always finds it queued or current.
	private synchronized WorkElement remove()
	{
		if(workList == null) return null;
		if(workList.isEmpty()) return null;
		WorkElement next = workList.remove(0);
		synchronized(worker)
		{
			worker.current = next;
		}
		return next;
	}
	
	// hands a finished result to every queued work object equal to the given one
	private synchronized void shareResult(WorkObject object, final WorkObject.Result result)
	{
		if(workList == null) return;
		// i advances only past non-matching elements, because removing at i shifts the next one
		// into that index; with [A, B, A] and A matching, i stays 0 and A goes, then i steps over
		// B to 1 and the second A goes.
		for(int i=0; workList.size() > i; )
		{
			final WorkElement element = workList.get(i);
			if(element.getWorkObject().equals(object))
			{
				if(this.remove(element))
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							element.workObject.done(result);
						}
					});
				}
			}
			else
			{
				i++;
			}
		}
	}
	
	class WorkElement
	{
		private WorkObject workObject;
		private Runnable timeoutRunnable;
		private Runnable completeRunnable;
		private WorkObject.Result result;
		
		WorkElement(WorkObject object)
		{
			this.workObject = object;
		}
		void setTimeoutRunnable(Runnable runnable)
		{
			timeoutRunnable = runnable;
		}
		void setCompleteRunnable(Runnable runnable)
		{
			completeRunnable = runnable;
		}
		void setResult(WorkObject.Result result)
		{
			this.result = result;
		}
		WorkObject getWorkObject()
		{
			return workObject;
		}
		Runnable getTimeoutRunnable()
		{
			return timeoutRunnable;
		}
		Runnable getCompleteRunnable()
		{
			return completeRunnable;
		}
		public WorkObject.Result getResult()
		{
			return this.result;
		}
	}
	
	class WorkerThread extends Thread
	{
		private volatile boolean running;
		private WorkElement current = null;
		@Override
		public void run()
		{
			this.running = true;
			while(this.running)
			{
				WorkElement next = remove();
				if(next == null)
				{
					// The queue is checked again under the lock register adds and wakes under, so a
					// wake-up between remove() and wait() is not lost.
					synchronized (WorkManager.this)
					{
						try
						{
							if(this.running && workList != null && workList.isEmpty())
							{
								WorkManager.this.wait();
							}
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						continue;
					}
				}
				
				// start() runs with no lock held, so register, unregister and timeouts stay
				// responsive while it blocks.
				WorkObject.Result result = next.getWorkObject().start();
				complete(result);
			} // while
		} // run

		void complete(WorkObject.Result result)
		{
			Runnable completeRunnable;
			WorkElement finishedElement;
			synchronized(this)
			{
				// current is null when cancel() or cancelCurrent() already took the element; the
				// result is then dropped, since that path has reported it.
				if(current == null){
					return;
				}
				finishedElement = current;
				completeRunnable = current.getCompleteRunnable();
				current.setCompleteRunnable(null);
				current.setResult(result);
				handler.removeCallbacks(current.getTimeoutRunnable());
				this.current = null;
			}
			if(completeRunnable != null)
			{
				handler.post(completeRunnable);
				// Only a retValue of 0 is shared, and only for objects that are both duplicatable
				// and sharable.
				if(result != null && result.retValue == 0)
				{
					if(finishedElement.getWorkObject().isDuplicatable() 
							&& finishedElement.getWorkObject().isSharable())
					{
						shareResult(finishedElement.getWorkObject(), result);
					}
				}
			}
		}
		
		synchronized int cancel(WorkElement element, int errorCode)
		{
			int retValue = -1;
			// A null element means the current one; an element that is not current gets -1 without
			// its cancel() being called.
			if(element == null) element = current;
			if(current != null)
			{
				if(element.equals(current))
				{
					retValue = element.getWorkObject().cancel();
				}
			}
			// The timeout stays posted while the element keeps running after a refused cancel().
			if(retValue == 0)
			{
				handler.removeCallbacks(element.getTimeoutRunnable());
				current.setCompleteRunnable(null);
				current = null;
			}
			return retValue;
		}
		
		/**
		 * The timer is removed before cancel() is asked, so even a refused cancel leaves the
		 * running element without a timeout.
		 */
		synchronized WorkElement cancelCurrent()
		{
			if(this.current == null) return null;
			WorkElement ret = this.current;
			handler.removeCallbacks(ret.getTimeoutRunnable());
			if(ret.getWorkObject().cancel() == 0)
			{
				ret.setCompleteRunnable(null);
				this.current = null;
			}
			else
			{
				ret = null;
			}
			return ret;
		}
		
		synchronized WorkElement getCurrent()
		{
			return current;
		}
		
		void wakeUp()
		{
			synchronized(WorkManager.this)
			{
				// notify wakes at most one waiter, which is enough because only the worker thread
				// waits on this monitor.
				WorkManager.this.notify();
			}
		}
		
		void stopRunning()
		{
			this.running = false;
		}
	}
}
