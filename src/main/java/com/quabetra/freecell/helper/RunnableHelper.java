package com.quabetra.freecell.helper;

import com.quabetra.freecell.Debugging;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * <h3 class="pubdoc">
 * Helper class that can run a set of request simultaneously.
 * </h3><br>
 * <p class="pubdoc">You can call <code>RunnableHelper.getInstance()</code> to get the single 
 * instance of the RunnableHelper.</p>
 */
public class RunnableHelper {
    private static final String TAG = "RunnableHelper";

    private static RunnableHelper _SingleInstance = null;

    public static RunnableHelper getInstance() {
        if (null == RunnableHelper._SingleInstance) {
            RunnableHelper._SingleInstance = new RunnableHelper();
        }

        return RunnableHelper._SingleInstance;
    }

    private final ArrayList<RunnableRequest> mRequests = new ArrayList<RunnableRequest>();
    /**
     * Keys are the Runnable's toString(). A push whose key is already present is dropped, whether
     * that request is still queued or running.
     */
    private final HashMap<String, Boolean> mRequestMap = new HashMap<String, Boolean>();
    private int mThreadsWaiting = 0;
    private int mThreadCount = 0;
    private int mMaxThreads = 5;
    private Object csLock = new Object();
    
    private RunnableHelper() {
    }

  	/**
  	 * <p class="pubdoc">
  	 * Put a new request at the front of the queue. 
  	 * </p>
  	 * 
  	 * @param req
  	 * 		  The request to put into the queue
  	 */
    public void pushRequestAtFront(Runnable req) {
        synchronized (this.mRequests)
        {
            // The duplicate check keys on the Runnable alone, not on the tag.
            String reqId = req.toString();

            if (!this.mRequestMap.containsKey(reqId))
            {
                RunnableRequest rreq = new RunnableRequest(req);
                this.mRequestMap.put(reqId, true);
                // Index 0 makes this run before requests already queued, though not before ones a
                // worker has already popped.
                this.mRequests.add(0,rreq);
                startNextThread();
            }
        }
    }

  	/**
  	 * <p class="pubdoc">
  	 * Put a new request into the queue. 
  	 * </p>
  	 * 
  	 * @param req
  	 * 		  The request to put into the queue
  	 */
    public void pushRequest(Runnable req) {
    	pushRequest(req, null);
    }

    public void pushRequest(Runnable req, Object reqTag) {
        synchronized (this.mRequests)
        {
            String reqId = req.toString();

            if (!this.mRequestMap.containsKey(reqId))
            {
                RunnableRequest rreq = new RunnableRequest(req, reqTag);
                this.mRequestMap.put(reqId, true);
                this.mRequests.add(rreq);
                startNextThread();
            }
        }
    }

    /**
     * <p class="pubdoc">
     * Remove all queued requests that carry the given tag.
     * </p>
     */
    public void removeRequestsWithTag(Object reqTag) {
        // reqTag must be non-null, since toString() is called on it before the lock is taken.
        Debugging.d(TAG, "removeRequestsWithTag tag=" + reqTag.toString());
        synchronized (this.mRequests)
        {
            ArrayList<RunnableRequest> toRemove = new ArrayList<RunnableRequest>();
            for (RunnableRequest rreq : this.mRequests) {
                // Requests queued without a tag never match and are never removed here.
                if (null != rreq.mTag && rreq.mTag.equals(reqTag))
                    toRemove.add(rreq);
            }
            for (RunnableRequest rreq : toRemove) {
                // Only queued requests are removed. A request a worker has already popped still
                // runs, and its key is cleared after it finishes.
                this.mRequestMap.remove(rreq.mReq.toString());
                this.mRequests.remove(rreq);
            }
        }
    }

	/**
	 * <p class="pubdoc">
	 * Take the first request out of the queue.
	 * </p>
	 * 
	 * @return The request taken out of the queue, or null if it is empty
	 */
	private Runnable popRequest() {
		synchronized(this.mRequests) {
			if (mRequests.size() > 0) {
			    RunnableRequest rreq = this.mRequests.remove(0);
			    if (null != rreq.mTag)
			        Debugging.d(TAG, "run request "+rreq.mTag);
				return rreq.mReq;
			}
			else
				return null;
		}
	}

  	/**
  	 * <p class="pubdoc">
  	 * Start a new worker thread if allowed and wake up a waiting one.
  	 * </p>
  	 */
	private void startNextThread() {
        synchronized(csLock)
        {
            // A new thread starts only while fewer than mMaxThreads (5) exist and none is idle.
            // Otherwise the notify below wakes one idle worker.
            if (this.mThreadCount < this.mMaxThreads && this.mThreadsWaiting == 0)
            {
                this.mThreadCount++;

                Thread t = new Thread(new RunnableProc());
                t.setName("runnable "+this.mThreadCount);
                t.start();
            }

            // notify() wakes at most one worker waiting on csLock.
            csLock.notify();
        }
	}

  	/**
  	 * <p class="pubdoc">
  	 * Single request. 
  	 * </p>
  	 */
	class RunnableRequest {
		public Runnable mReq = null;
		public Object mTag = null;
		
		public RunnableRequest(Runnable req) {
			mReq = req;
		}

		public RunnableRequest(Runnable req, Object tag) {
			mReq = req;
			mTag = tag;
		}
		
		/**
	  	 * <p class="pubdoc">
	  	 * Returns a string representing this request.
	  	 * </p>
	     * 
		 *  @return A string with the name of the request
	     */
        @Override
        public String toString()
        {
            String str = mReq.toString();

            if (null != mTag)
                str += mTag.toString();

            return str;
        }
	};

	
	/**
	 * <p class="pubdoc">
	 * Runs the queued requests in a separate thread. 
	 * </p>
	 */
	class RunnableProc implements Runnable {
		@Override
		public void run() {
			try {
				Runnable r;
				
				Debugging.d(TAG, "---------- mRunnableProc ENTER ---------------");
				do {
					boolean processed = false;
					
					while ((r = popRequest()) != null) {
						processed = true;
						// An exception thrown by a request is only printed, and this worker goes
						// on with the queue.
						try {
							r.run();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
                        // The key is cleared only after run() ends. While a request runs, an
                        // identical push is ignored.
                        synchronized (mRequests) {
                            mRequestMap.remove(r.toString());
                        }
					}
					
					// A pass after a wake or a timeout that finds an empty queue ends the thread.
					if (!processed)
						break;
						
                    synchronized(csLock) {
                        // Counted as idle only while it waits, under the lock that pushers read
                        // the count and notify under, so no notify falls between count and wait.
                        mThreadsWaiting++;
                        // Idle workers wait up to 30 s for new work before rechecking the queue.
                        csLock.wait(30000);    
                        mThreadsWaiting--;
                    }					
				} while (true);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Debugging.d(TAG, "---------- mRunnableProc EXIT ---------------");
						
			// Lowering the count lets startNextThread create a replacement worker later.
			synchronized(csLock) {
				mThreadCount--;
			}
		}
		
	}; // RunnableProc
	
};
