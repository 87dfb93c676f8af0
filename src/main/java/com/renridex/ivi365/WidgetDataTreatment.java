/*
 * Parses a treatment with its reminder and nested medication from JSON. id_treatment is required.
 * Any exception, including a "medication" value that is not an object, is logged and makes
 * parseJSON return null. Optional fields stay null when missing or JSON null.
 */
package com.renridex.ivi365;

import android.util.Log;

import org.json.JSONObject;

public class WidgetDataTreatment {

    private Integer id_treatment;
    private String treatment_name;
    private Long id_reminder;
    private String reminderTime;
    private WidgetDataMedication medication;

    public static WidgetDataTreatment parseJSON (JSONObject json){
        WidgetDataTreatment res = new WidgetDataTreatment();

        try {                
        	res.id_treatment = json.getInt("id_treatment");

            if (!json.isNull("treatment_name")) {
                res.treatment_name = json.getString("treatment_name");
            }

            if (!json.isNull("id_reminder")) {
                // getLong accepts a number or a numeric string; anything else throws and the whole
                // treatment becomes null.
                res.id_reminder = json.getLong("id_reminder");
            }
            
            if(!json.isNull("reminderTime")){
				res.reminderTime =  json.getString("reminderTime");
			}
            
            if(!json.isNull("medication")){
            	// Errors inside the medication itself don't null the treatment, because
            	// WidgetDataMedication catches them and returns a partial object.
            	WidgetDataMedication wdm = WidgetDataMedication.parseJSON(json.getJSONObject("medication"));
            	res.setMedication(wdm);            	
            }
            
        } catch (Exception e) {                
        	Log.e("AppointmentWidget", "parseJSON", e);                
        	res = null;
        }
        return res;
    }

    public Integer getId_treatment() {
        return id_treatment;
    }

    public void setId_treatment(Integer id_treatment) {
        this.id_treatment = id_treatment;
    }

    public String getTreatment_name() {
        return treatment_name;
    }

    public void setTreatment_name(String treatment_name) {
        this.treatment_name = treatment_name;
    }

    public Long getId_reminder() {
        return id_reminder;
    }

    public void setId_reminder(Long id_reminder) {
        this.id_reminder = id_reminder;
    }
    
    public String getReminderTime() {
		return reminderTime;
	}
	
	public void setReminderTime(String reminderTime) {
		this.reminderTime = reminderTime;
	}
	
	public WidgetDataMedication getMedication() {
		return medication;
	}
	
	public void setMedication(WidgetDataMedication medication) {
		this.medication = medication;
	}
}
