/*
 * Stand-in for the country code picker library, which no registry here serves. The app only
 * declares fields of this type; the country list of CountryActivity does the picking.
 */
package com.rilixtech.widget.countrycodepicker;

public class CountryCodePicker {
}
