package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

/**
 * There is no loadFromJson override, so these four fields are filled only by what the inherited
 * GenericJsonConverter does.
 */
public class Location extends GenericJsonConverter
{
    private String country;
    private String cc;
    private double percent;
    private double total;

    /**
     * @return Country name
     */
    public String getCountry()
    {
        return country;
    }

    /**
     * @return Country Code
     */
    public String getCc()
    {
        return cc;
    }

    /**
     * @return Percent of opens from this location
     */
    public double getPercent()
    {
        return percent;
    }

    /**
     * @return Total number of opens from this location
     */
    public double getTotal()
    {
        return total;
    }
}
