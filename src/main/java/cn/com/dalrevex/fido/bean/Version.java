/*
 * Holds a major and minor version number and implements Parcelable so it can be passed through
 * Android Parcels. writeToParcel writes major then minor as ints. The Parcel constructor, reached
 * through CREATOR, must read them back in that same order.
 */
package cn.com.dalrevex.fido.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Version implements Parcelable
{
        
     
       	public Integer major;
       	  
		public Integer minor;
		
		public Version() {
			
		}
        
        
        Version(Parcel in) {
            major = in.readInt();
            minor = in.readInt();

        }
        
        
       
        public static final Parcelable.Creator<Version> CREATOR = new VersionCreator();
      
        
 
       
        @Override
        public int describeContents() {
            return 0;
        }
 
       
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            
        	dest.writeInt(major);
            dest.writeInt(minor);

           
        }    
}
