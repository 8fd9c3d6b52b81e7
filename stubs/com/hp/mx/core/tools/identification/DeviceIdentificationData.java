// Stand-in for the CMS's identification state of one device: its guesses and its attributes.
package com.hp.mx.core.tools.identification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceIdentificationData {

    /** One guess of what the device is, with its confidence. */
    public static class IdStateInfo {

        private final String devTypeId;
        private final String subTypeId;
        private final String modelName;
        private final int confidence;

        IdStateInfo(String devTypeId, String subTypeId, String modelName, int confidence) {
            this.devTypeId = devTypeId;
            this.subTypeId = subTypeId;
            this.modelName = modelName;
            this.confidence = confidence;
        }

        public String getDevTypeId() {
            return devTypeId;
        }

        public String getSubTypeId() {
            return subTypeId;
        }

        public String getModelName() {
            return modelName;
        }
    }

    private final String serialNumber;
    private final List<IdStateInfo> guesses = new ArrayList<>();
    private final Map<String, String> idAttributes = new HashMap<>();

    public DeviceIdentificationData(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** The guess with the highest confidence, the first of equals; null when there is none. */
    public IdStateInfo getBestGuessItem() {
        return guesses.stream().max(Comparator.comparingInt(guess -> guess.confidence)).orElse(null);
    }

    public void addIdStateInfo(String devTypeId, String subTypeId, String modelName, int confidence) {
        guesses.add(new IdStateInfo(devTypeId, subTypeId, modelName, confidence));
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getIdAttribute(String name) {
        return idAttributes.get(name);
    }

    public void setIdAttribute(String name, String value) {
        idAttributes.put(name, value);
    }
}
