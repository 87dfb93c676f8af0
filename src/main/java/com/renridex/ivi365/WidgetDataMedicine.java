/*
 * Reads one medicine's id and name from JSON; a null or missing name becomes "". If id_medicine is
 * missing, the exception is printed before the name is read, leaving both fields and toString
 * null.
 */
package com.renridex.ivi365;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetDataMedicine {

	private String id_medicine;

	private String medicine_name;

	public static WidgetDataMedicine parseJSON(JSONObject json) {
		WidgetDataMedicine wdm=new WidgetDataMedicine();

		try {
			wdm.id_medicine=json.getString("id_medicine");

			if(!json.isNull("medicine_name")){
				wdm.medicine_name=json.getString("medicine_name");
			}else{
				wdm.medicine_name="";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wdm;
	}
	
	public String getId_medicine() {
		return id_medicine;
	}
	public void setId_medicine(String id_medicine) {
		this.id_medicine = id_medicine;
	}
	public String getMedicine_name() {
		return medicine_name;
	}
	public void setMedicine_name(String medicine_name) {
		this.medicine_name = medicine_name;
	}

	@Override
	public String toString() {
		return medicine_name;
	} 

}
