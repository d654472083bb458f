package com.zaldavan.partygames.util;

/**
 * Maps a short win-pattern code from a response to the text shown for it.
 */
public class PartyGamesUtil {
	/**
	 * Matching is exact and case-sensitive; null, an empty string or any unlisted code returns an
	 * empty string, never null.
	 */
	public static String getWinnerText(String responseString){
		String winnerText="";
		// The checks are independent ifs, not else-if, but the codes are distinct, so at most one
		// can match.
		if("ff".equals(responseString))winnerText="First Five";
		if("dl".equals(responseString))winnerText="Left Diagonal";
		if("dr".equals(responseString))winnerText="Right Diagonal";
		if("d".equals(responseString))winnerText="Diagonal";
		if("fh".equals(responseString))winnerText="Full House";
		if("fh1".equals(responseString))winnerText="First Full House";
		if("fh2".equals(responseString))winnerText="Second Full House";
		if("fh3".equals(responseString))winnerText="Third Full House";
		if("h".equals(responseString))winnerText="Horizontal";
		if("h1".equals(responseString))winnerText="Horizontal First Line";
		if("h2".equals(responseString))winnerText="Horizontal Second Line";
		if("h3".equals(responseString))winnerText="Horizontal Third Line";
		if("h4".equals(responseString))winnerText="Horizontal Fourth Line";
		if("h5".equals(responseString))winnerText="Horizontal Fifth Line";
		if("v".equals(responseString))winnerText="Vertical";
		if("v1".equals(responseString))winnerText="Vertical First Line";
		if("v2".equals(responseString))winnerText="Vertical Second Line";
		if("v3".equals(responseString))winnerText="Vertical Third Line";
		if("v4".equals(responseString))winnerText="Vertical Fourth Line";
		if("v5".equals(responseString))winnerText="Vertical Fifth Line";
		if("di".equals(responseString))winnerText="Diamond";
		return winnerText;
	}
}
