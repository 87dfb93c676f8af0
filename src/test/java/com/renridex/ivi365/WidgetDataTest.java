/*
 * Checks under Robolectric how the widget data classes parse backend JSON objects. It covers which
 * missing or mistyped id makes parseJSON return null, and that JSON null and absent fields both
 * read as Java null. It also covers how a nested medication object and its medicine array map to
 * objects and lists.
 */
package com.renridex.ivi365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parse rules for the backend's JSON. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDataTest {

    @Test
    public void appointmentNeedsAnIntegerIdAndLeavesNullAndAbsentFieldsNull() throws Exception {
        // Without id_appointment the whole appointment is rejected, not built with empty fields.
        assertNull(WidgetData.parseJSON(new JSONObject("{\"date\": \"hoy\"}")));
        // An id given as text rather than a number is rejected as well.
        assertNull(WidgetData.parseJSON(new JSONObject("{\"id_appointment\": \"doce\"}")));

        WidgetData wd = WidgetData.parseJSON(new JSONObject("{\"id_appointment\": 12, \"date\": \"hoy\", \"doctor\": null, \"phone\": \"600\"}"));
        assertEquals(Integer.valueOf(12), wd.getId_appointment());
        assertEquals("hoy", wd.getDate());
        assertEquals("600", wd.getPhone());
        // doctor sent as JSON null reads as null, the same as the absent clinic_name and maps.
        assertNull(wd.getDoctor());
        assertNull(wd.getClinic_name());
        assertNull(wd.getMaps());
    }

    @Test
    public void treatmentNeedsItsIdAndAnObjectMedication() throws Exception {
        assertNull(WidgetDataTreatment.parseJSON(new JSONObject("{\"treatment_name\": \"x\"}")));
        // medication given as a string instead of an object rejects the whole treatment.
        assertNull(WidgetDataTreatment.parseJSON(new JSONObject("{\"id_treatment\": 7, \"medication\": \"none\"}")));

        WidgetDataTreatment wdt = WidgetDataTreatment.parseJSON(new JSONObject("{\"id_treatment\": 7, \"id_reminder\": 30, \"medication\": null}"));
        assertEquals(Integer.valueOf(7), wdt.getId_treatment());
        // id_reminder comes back as a Long, while id_treatment is an Integer.
        assertEquals(Long.valueOf(30), wdt.getId_reminder());
        assertNull(wdt.getMedication());
        assertNull(wdt.getReminderTime());
    }

    @Test
    public void medicationWithoutItsIdIsKeptEmptyAndMedicineArraysMapToLists() throws Exception {
        // Unlike a treatment, a medication without id_medication is still created, but with every
        // field left null, including the applyDate that was sent.
        WidgetDataTreatment wdt = WidgetDataTreatment.parseJSON(new JSONObject("{\"id_treatment\": 7, \"medication\": {\"applyDate\": \"hoy\"}}"));
        assertNull(wdt.getMedication().getId_medication());
        assertNull(wdt.getMedication().getApplyDate());

        // A null medicine array gives a null list, whereas an empty array gives an empty list.
        assertNull(WidgetDataMedication.parseJSON(new JSONObject("{\"id_medication\": \"M\", \"medicine\": null}")).getMedicines());
        assertTrue(WidgetDataMedication.parseJSON(new JSONObject("{\"id_medication\": \"M\", \"medicine\": []}")).getMedicines().isEmpty());
        WidgetDataMedication wdm = WidgetDataMedication.parseJSON(new JSONObject(
                "{\"id_medication\": \"M\", \"applyDate\": \"hoy\", \"medicine\": [{\"id_medicine\": \"1\", \"medicine_name\": \"A\"}, {\"id_medicine\": \"2\"}]}"));
        assertEquals("hoy", wdm.getApplyDate());
        assertEquals("A", wdm.getMedicines().get(0).toString());
        // A medicine with no medicine_name prints as empty text.
        assertEquals("", wdm.getMedicines().get(1).toString());
    }

    @Test
    public void medicineWithoutItsIdHasNoName() throws Exception {
        WidgetDataMedicine medicine = WidgetDataMedicine.parseJSON(new JSONObject("{\"medicine_name\": \"A\"}"));
        assertNull(medicine.getId_medicine());
        // Without id_medicine the name is dropped and toString returns null; with an id, a null
        // name reads as empty text.
        assertNull(medicine.toString());
        assertEquals("", WidgetDataMedicine.parseJSON(new JSONObject("{\"id_medicine\": \"1\", \"medicine_name\": null}")).getMedicine_name());
    }
}
