/*
 * Either sets a marker image resource or hides the marker; resId stays null when the boolean
 * constructor is used.
 */
package com.peldafen.passenger.events;

public class SetMarkerImgEvent {
   public Integer resId;
   public boolean hideMarker;

   public SetMarkerImgEvent(int resId){
       this.resId = resId;
   }

   public SetMarkerImgEvent(boolean hide){
       this.hideMarker = hide;
   }

}
