/*
 * Runs the camera's animation steps on the handler's thread. Each message does one step, asks the
 * view for a frame and posts the next step until its work is done. All state lives in the
 * DisplayItem objects carried in message.obj and in the shared GalleryCamera. The camera's
 * scrollPending flag and its removeMessages calls are what end or cancel a chain from outside.
 */
package cn.lanbetec.opengl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class CameraHandler extends Handler
{

    /**
     * The camera gives each step access to its view, its handler for re-posting and its
     * scrollPending flag.
     */
    CameraHandler(GalleryCamera camera)
    {
        mCamera = camera;
    }

    @Override
    public final void handleMessage(Message message)
    {
    	
        // message.what holds one of the GalleryCamera MESSAGE_ codes; any other code is ignored.
        switch(message.what)
        {
        //CHANGE VALUES
        case GalleryCamera.MESSAGE_DYNAMIC_CHANGE_VALUES:{
        	DisplayItem[] allDisplayItems = (DisplayItem[])message.obj;
            
            for(int i = 0; i< allDisplayItems.length; i++){
            	DisplayItem displayItem = allDisplayItems[i];
            	float endCorrdinateX = displayItem.endPosition.x;
        		float endCorrdinateY = displayItem.endPosition.y;
        		float endCorrdinateZ = displayItem.endPosition.z;
            	// Each axis step is 1/30 of the distance from position (the start) to endPosition,
            	// so it stays the same for the whole run. For example, position.x 0 and
            	// endPosition.x 3 give 0.1 per tick, which is about 30 ticks of 20 ms.
            	float step = 30f;
            	float xInterval = Math.abs(endCorrdinateX - displayItem.position.x)> 0.1?Math.abs(endCorrdinateX - displayItem.position.x)/step:Math.abs(endCorrdinateX - displayItem.position.x);
        		float yInterval = Math.abs(endCorrdinateY - displayItem.position.y)> 0.1?Math.abs(endCorrdinateY - displayItem.position.y)/step:Math.abs(endCorrdinateY - displayItem.position.y);
        		float zInterval = Math.abs(endCorrdinateZ - displayItem.position.z)> 0.1?Math.abs(endCorrdinateZ - displayItem.position.z)/step:Math.abs(endCorrdinateZ - displayItem.position.z);
            	float xAnimatePosition = displayItem.targetPosition.x;
            	float yAnimatePosition = displayItem.targetPosition.y;
            	float zAnimatePosition = displayItem.targetPosition.z;
            	// step each coordinate toward its target; stop at the first failure
            	xAnimatePosition = GalleryCamera.moveToward(xAnimatePosition,  endCorrdinateX,  xInterval);
             
    			// On Float.MAX_VALUE, break leaves the for loop, so later items are not stepped in
    			// this pass; the rescheduling below still runs.
    			if( xAnimatePosition == Float.MAX_VALUE) 
            	{
            		Log.e("ImageContainerCamera", "error x :"+displayItem.targetPosition+"   "+displayItem.endPosition+" "+displayItem.position);
            		break;
            	}
                else{
                	displayItem.targetPosition.x = xAnimatePosition;
                }
               
                yAnimatePosition = GalleryCamera.moveToward(yAnimatePosition,  endCorrdinateY,  yInterval);
                if(yAnimatePosition == Float.MAX_VALUE) 
                {
                	Log.e("ImageContainerCamera", "error y :"+displayItem.targetPosition+"   "+displayItem.endPosition+" "+displayItem.position);
                	break;
                }
                else{
                	displayItem.targetPosition.y = yAnimatePosition;
                }
                
                zAnimatePosition = GalleryCamera.moveToward(zAnimatePosition,  endCorrdinateZ,  zInterval);
                if(zAnimatePosition == Float.MAX_VALUE) 
                {
                	Log.e("ImageContainerCamera", "error z :"+displayItem.targetPosition+"   "+displayItem.endPosition+" "+displayItem.position);
                	break;
                }else{
                	displayItem.targetPosition.z = zAnimatePosition;
                }
                
        		// Exact equality can be reached because moveToward returns the end value itself
        		// once a step would pass it.
        		if(displayItem.targetPosition.x == displayItem.endPosition.x && displayItem.targetPosition.y == displayItem.endPosition.y && displayItem.targetPosition.z == displayItem.endPosition.z){
        			displayItem.needsUpdate = false;
        		}
            }
            
            mCamera.glView.requestFrame();
            
            // The chain continues only while some item still has needsUpdate set; this case only
            // ever clears it.
            boolean needsUpdate = false;
            for(int i = 0;i<allDisplayItems.length;i++){
        	if(allDisplayItems[i].needsUpdate){
        		needsUpdate = true;
        		break;
        	}
            }
            if(needsUpdate)
            {
                // reschedule while any item is still moving
            	Message msg = Message.obtain();
            	// The same array is posted again, so the next step sees the positions written
            	// here.
            	msg.obj = allDisplayItems;
            	msg.what = GalleryCamera.MESSAGE_DYNAMIC_CHANGE_VALUES;
            	mCamera.handler.sendMessageDelayed(msg, 20);
            }
            
            	break;
            }
        //Center 
        case GalleryCamera.MESSAGE_CENTER:{
        	DisplayItem displayItem = (DisplayItem)message.obj ;
        	mCamera.centerItem(displayItem);
        	break;
        }
       //ZOOM IN BY TAP
        case GalleryCamera.MESSAGE_ZOOMIN:{
        		// zoomIn posts MESSAGE_ZOOMIN again itself until eyeZ reaches 80.
        		mCamera.zoomIn();
        	break;
        }
    	//ScrollCurItemInEdge
        case GalleryCamera.MESSAGE_SCROLLINEDGE:{
        	DisplayItem displayItem = (DisplayItem)message.obj ;
        	// At most 5 units move per tick, and targetPosition.x shifts by the same amount in
        	// offsetY's sign. For example, offsetY 12 is used up as 5, 5, then 2.
        	float xInterval = 5f;
        	float scrollCurItemInEdge = displayItem.offsetY;
        	float interval = Math.abs(scrollCurItemInEdge)>xInterval?xInterval:Math.abs(scrollCurItemInEdge);
        	if(scrollCurItemInEdge > 0){
        		displayItem.targetPosition.x += interval;
            	displayItem.offsetY -= interval;
        	}else if(scrollCurItemInEdge < 0){
        		displayItem.targetPosition.x -= interval;
            	displayItem.offsetY += interval;
        	}
        	Log.e("ImageContainerCamera", "scrollCurItemInEdge="+scrollCurItemInEdge+" xInterval"+interval);
        	// On the last step the whole remaining magnitude is subtracted, which leaves exactly 0
        	// and ends the chain. An offsetY of 0 on entry ends it at once with no movement.
        	if(displayItem.offsetY == 0f){
        		mCamera.scrollPending = false;
        	}
        	mCamera.glView.requestFrame();
        	// cancelScroll clears scrollPending and drops the queued message, so a chain stopped
        	// from outside does not post again.
        	if(mCamera.scrollPending){
        		Message msgScroll= Message.obtain();
            	msgScroll.obj = displayItem;
            	msgScroll.what = GalleryCamera.MESSAGE_SCROLLINEDGE;
            	mCamera.handler.sendMessageDelayed(msgScroll, 20);
        	}
        	break;
        }
        default:
        	break;
        }
    }

    final GalleryCamera mCamera;

}
