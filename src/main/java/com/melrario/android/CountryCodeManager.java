/*
 * Loads the country_codes raw resource into two parallel lists, so index i of codes and of
 * countryNames describe the same country. Entries are looked up by two-letter code or by index.
 */
package com.melrario.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CountryCodeManager {
	
	private MainActivity mainActivity;
	public ArrayList<CountryCode> codes;
	public ArrayList<String> countryNames;
	
	public CountryCodeManager(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		codes = new ArrayList<CountryCode>();
		countryNames = new ArrayList<String>();
	}
	
	
	public String getDigitsFromIndex(int idx) {
		return codes.get(idx).digits;
	}
	
	
	public int getIndexCountryMatchingCode(String twoLetterCode) {
		int i;
		for (i=0; i<codes.size(); i++) {
			if (codes.get(i).twoLetterName.equals(twoLetterCode))	return i;
		}
		// An unknown code yields 0, the first entry, rather than a not-found value.
		return 0;
	}
	

	public void loadCodes() {
		InputStream inputStream = mainActivity.getResources().openRawResource(R.raw.country_codes);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
       		String line;
			while ((line = reader.readLine()) != null) {
				// Each line must be "letters,name,digits", so "IT,Italy,39" is shown as "+39 -
				// Italy". A line with fewer than three fields throws, and that propagates, though
				// finally still closes the stream. Calling this again appends duplicates.
				String[] rowData = line.split(",");
				CountryCode cc = new CountryCode();
				cc.twoLetterName = rowData[0];
				cc.displayName = "+"+rowData[2]+" - "+rowData[1];
				cc.digits = rowData[2];
				codes.add(cc);
				countryNames.add(cc.displayName);
	          }
        }
        catch (IOException e) { }
        finally {
        	try { inputStream.close(); } 
        	catch (IOException e) { }
        }
	}
	
	
	class CountryCode {
		public String twoLetterName = "";
		public String displayName = "";
		public String digits = "";
	}
}
