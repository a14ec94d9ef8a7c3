/*
 * Holds four strings for one server entry. Label and summary can only be set here, while primary
 * and secondary have both setters and getters.
 */
package com.britetro.cobra.model;

public class ServerInfo {
    private String label;
    private String summary;
    private String primary;
    private String secondary;

    public String getPrimary() {
        return primary;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }


}
