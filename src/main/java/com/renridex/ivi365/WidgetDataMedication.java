/*
 * Builds a medication record from JSON, parsing its medicine list element by element through
 * WidgetDataMedicine. It never returns null: a JSONException is printed and the partly filled
 * object is returned, so a missing id_medication leaves every field null. medicines stays null
 * when the key is absent or JSON null. It also stays null when any element is not an object,
 * because the list is set only after the loop completes.
 */
package com.renridex.ivi365;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetDataMedication {

		private String id_medication;
		private String applyDate;
		private List<WidgetDataMedicine> medicines;		
		
		public static WidgetDataMedication parseJSON (JSONObject json){
			WidgetDataMedication wdm = new WidgetDataMedication();
			
			try {                
				wdm.id_medication = json.getString("id_medication");
				
				if(!json.isNull("applyDate")){
					wdm.applyDate =  json.getString("applyDate");
				}
				
				if(!json.isNull("medicine")){
					JSONArray medicineList = json.getJSONArray("medicine");
					List<WidgetDataMedicine> medicines = new ArrayList<WidgetDataMedicine>();
					
					// Array order is kept. An element without id_medicine is still added, because
					// WidgetDataMedicine catches its own error.
					for(int i = 0; i < medicineList.length(); i++){
	                	JSONObject medicineObject = medicineList.getJSONObject(i);	                	 
	                	WidgetDataMedicine wdMedicine = WidgetDataMedicine.parseJSON(medicineObject);
	                	medicines.add(wdMedicine);
	                }					
					wdm.setMedicines(medicines);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return wdm;			
		}
		
		public String getId_medication() {
			return id_medication;
		}
		public void setId_medication(String id_medication) {
			this.id_medication = id_medication;
		}
		public String getApplyDate() {
			return applyDate;
		}
		
		public void setApplyDate(String applyDate) {
			this.applyDate = applyDate;
		}
		
		public List<WidgetDataMedicine> getMedicines() {
			return medicines;
		}
		
		public void setMedicines(List<WidgetDataMedicine> medicines) {
			this.medicines = medicines;
		}

}
