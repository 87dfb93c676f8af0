/*
 * Parses the appointment JSON into a plain holder for the widget. id_appointment is required: a
 * missing or non-numeric value throws inside parseJSON, which logs it and returns null. Every
 * other field is copied only when present and not JSON null; otherwise it stays null. The fields
 * are package-private, and WidgetAppointmentProvider reads date, type, clinic, doctor and maps
 * directly but uses getters for id and phone.
 */
package com.renridex.ivi365;

import android.util.Log;

import org.json.JSONObject;

public class WidgetData {

    /**
     * The provider treats positive values as an appointment id and -1 and -2 as status codes; it
     * is never null after a successful parse.
     */
    Integer id_appointment;
    String date;
    String appointment_type;
    String clinic_name;
    String doctor;
    String phone;
    String maps;

    public static WidgetData parseJSON(JSONObject json) {
        WidgetData wd = new WidgetData();
        try {
            wd.setId_appointment(json.getInt("id_appointment"));

            // isNull is true for both a missing key and an explicit JSON null. getString coerces
            // other values to text, so a number 600 becomes "600".
            if (!json.isNull("date")) {
                wd.setDate(json.getString("date"));
            }

            if (!json.isNull("appointment_type")) {
                wd.setAppointment_type(json.getString("appointment_type"));
            }

            if (!json.isNull("clinic_name")) {
                wd.setClinic_name(json.getString("clinic_name"));
            }

        	if (!json.isNull("doctor")) {
                wd.setDoctor(json.getString("doctor"));
            }

            if (!json.isNull("phone")) {
                wd.setPhone(json.getString("phone"));
            }

            if (!json.isNull("maps")) {
                wd.setMaps(json.getString("maps"));
            }

        } catch (Exception e) {
            Log.e("AppointmentWidget", "parseJSON", e);
            wd = null;
        }
        return wd;
    }

    public Integer getId_appointment() {
        return id_appointment;
    }

    public void setId_appointment(Integer id_appointment) {
        this.id_appointment = id_appointment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAppointment_type() {
        return appointment_type;
    }

    public void setAppointment_type(String appointment_type) {
        this.appointment_type = appointment_type;
    }

	public String getClinic_name() {
		return clinic_name;
	}

	public void setClinic_name(String clinic_name) {
		this.clinic_name = clinic_name;
	}

	public String getDoctor() {
		return doctor;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMaps() {
        return maps;
    }

    public void setMaps(String maps) {
        this.maps = maps;
    }
}
