/*
 * Turns a millisecond count into readable text, either as labelled units or as a zero-padded
 * clock. Both methods split the time into days, hours, minutes and seconds in the same way, and
 * take their labels and separators from the Resources given to the constructor.
 */
package com.cyledor.musp3;

import android.content.res.Resources;

public class DurationFormatter {

	private Resources resources;
	
	public 	DurationFormatter(Resources res){resources = res;}
	
	String formatDuration(long time) {
		String returned = "";
		// Each unit is taken with a modulo, and the smaller units are subtracted before dividing,
		// so every part is whole. For example, 3,725,500 ms gives millis 500, seconds 5, minutes
		// 2, hours 1 and days 0.
		Long millis = time % 1000,
				seconds = (time % 60000 - millis) / 1000 , minutes = (time % (1000 * 60 * 60) -(seconds*1000) - millis ) / (1000 * 60),
				hours = (time % (1000 * 60 * 60 * 24) - (minutes*60000) -(seconds*1000) - millis) / (1000 * 60 * 60),
				days = (time - (hours*3600000) - (minutes*60000) -(seconds*1000) - millis) / (1000 * 60 * 60 * 24);			
			
		 // Days, hours and minutes are left out when zero, but seconds are always written and
		 // millis are dropped. The example above becomes "1 <hours> 2 <min> 5 <sec>".
		 if (days > 0){ returned= days.toString()+" "+ resources.getString(R.string.stdays)+" " ;}		
	 if (hours > 0){	returned = returned + hours.toString()+" "+ resources.getString(R.string.sthours)+" " ;}
	 if (minutes > 0){returned = returned + minutes.toString()+" "+resources.getString(R.string.stmin)+" "; }
	 returned = returned + seconds.toString()+" "+ resources.getString(R.string.stsec);		
		return returned;
	 }

	String formatClock(long time){
		 String returned = "";
		 Long millis = time % 1000,
					seconds = (time % 60000 - millis) / 1000 , minutes = (time % (1000 * 60 * 60) -(seconds*1000) - millis ) / (1000 * 60),
					hours = (time % (1000 * 60 * 60 * 24) - (minutes*60000) -(seconds*1000) - millis) / (1000 * 60 * 60),
					days = (time - (hours*3600000) - (minutes*60000) -(seconds*1000) - millis) / (1000 * 60 * 60 * 24);				
				 // Units under ten get a leading zero, and each is followed by the tochka
				 // separator. Days and hours appear only above zero, while minutes always appear,
				 // as "00" when zero. The example gives "01 <tochka> 02 <tochka> 05".
				 if (days > 0){ 
					 if (days <10){ 
						 returned= "0" +days.toString()+" "+ resources.getString(R.string.tochka)+" " ;
					 }else {
						 	returned= days.toString()+" "+ resources.getString(R.string.tochka)+" " ;
					 }
					 
					
				 }				
			 if (hours > 0){
				 if (hours <10){
					 returned = returned + "0"+hours.toString()+" "+ resources.getString(R.string.tochka)+" " ;
				 }else{
					 returned = returned + hours.toString()+" "+ resources.getString(R.string.tochka)+" " ;
				 }				 				 				 
			 }
			 if (minutes > 0){
				 if (minutes <10){returned = returned + "0"+minutes.toString()+" "+resources.getString(R.string.tochka)+" ";
				 }else returned = returned + minutes.toString()+" "+resources.getString(R.string.tochka)+" ";
			 }else returned = returned + "00 "+resources.getString(R.string.tochka)+" ";
			 if (seconds < 10){returned = returned + "0"+ seconds.toString();
			 }else returned = returned + seconds.toString();					
		return returned; 
	}

}
