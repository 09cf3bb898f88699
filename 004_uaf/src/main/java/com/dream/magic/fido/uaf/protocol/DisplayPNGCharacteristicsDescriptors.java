/*
 * Wraps an array of PNG display descriptors so it can be converted to and from JSON as a bare
 * array rather than as an object with a named field. The static fromJSON builds a new wrapper and
 * toJSON writes only the array, so the output of one can be read by the other.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

public class DisplayPNGCharacteristicsDescriptors {
    private DisplayPNGCharacteristicsDescriptor [] displayPNGCharacteristicsDescriptors;

    public static DisplayPNGCharacteristicsDescriptors fromJSON(String json) throws UAFException {
		DisplayPNGCharacteristicsDescriptor [] dpcs = 
				GJson.gson.fromJson(json, DisplayPNGCharacteristicsDescriptor[].class);

		DisplayPNGCharacteristicsDescriptors r = new DisplayPNGCharacteristicsDescriptors();
		
		r.setDisplayPNGCharacteristicsDescriptors(dpcs);
		
		return r;
    }

    public String toJSON() {
	// A null array is written as the text null, which is what Gson produces for a null value.
	return GJson.gson.toJson(displayPNGCharacteristicsDescriptors);
    }

    public DisplayPNGCharacteristicsDescriptor[] getDisplayPNGCharacteristicsDescriptors() {
        return displayPNGCharacteristicsDescriptors;
    }

    public void setDisplayPNGCharacteristicsDescriptors(DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptors) {
        this.displayPNGCharacteristicsDescriptors = displayPNGCharacteristicsDescriptors;
    }
}
