/*
 * Turns short winning-pattern codes into readable labels, returning an empty string for any code
 * it does not know.
 */
package com.zaldavan.partygames.util;

public class PartyGamesUtil {
	/**
	 * Each test puts the literal first, so a null code matches nothing and returns the empty
	 * string rather than throwing.
	 */
	public static String getWinnerText(String code){
		String winnerText="";
		if("ff".equals(code))winnerText="First Five";
		if("dl".equals(code))winnerText="Left Diagonal";
		if("dr".equals(code))winnerText="Right Diagonal";
		// Matches are exact, not by prefix: "dl" yields "Left Diagonal" and never "Diagonal".
		if("d".equals(code))winnerText="Diagonal";
		if("fh".equals(code))winnerText="Full House";
		if("fh1".equals(code))winnerText="First Full House";
		if("fh2".equals(code))winnerText="Second Full House";
		if("fh3".equals(code))winnerText="Third Full House";
		if("h".equals(code))winnerText="Horizontal";
		if("h1".equals(code))winnerText="Horizontal First Line";
		if("h2".equals(code))winnerText="Horizontal Second Line";
		if("h3".equals(code))winnerText="Horizontal Third Line";
		if("h4".equals(code))winnerText="Horizontal Fourth Line";
		if("h5".equals(code))winnerText="Horizontal Fifth Line";
		if("v".equals(code))winnerText="Vertical";
		if("v1".equals(code))winnerText="Vertical First Line";
		if("v2".equals(code))winnerText="Vertical Second Line";
		if("v3".equals(code))winnerText="Vertical Third Line";
		if("v4".equals(code))winnerText="Vertical Fourth Line";
		if("v5".equals(code))winnerText="Vertical Fifth Line";
		if("di".equals(code))winnerText="Diamond";
		// The codes are distinct, so at most one assignment runs; matching is case-sensitive, so
		// "FF" returns empty.
		return winnerText;
	}
}
