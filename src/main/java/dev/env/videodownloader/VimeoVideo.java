/*
 * Holds one Vimeo search result: the constructor copies the name, the duration as minutes:seconds,
 * the first thumbnail size's link and a playable file URL from an API video object. generateLink
 * turns the video page link into a progressive file URL by reading the player config, returning
 * null on any failure so callers can drop videos that cannot be played.
 */
package dev.env.videodownloader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VimeoVideo {
	public String title;
	public String duration;
	public String pictureLink;
	public String videoURL;
	public String tag;
	
	/**
	 * Throws if any required field is missing, and makes a blocking network request through
	 * generateLink, so on Android it cannot run on the main thread.
	 */
	public VimeoVideo(JSONObject vimeoVideo) throws Exception {
		this.title = vimeoVideo.getString("name");
    	int totalSecs = Integer.parseInt(vimeoVideo.getString("duration"));
    	int secs = totalSecs % 60;
		this.duration = (totalSecs / 60) + ":"
				+ (secs >= 10 ? secs : "0"+secs);
		this.pictureLink = vimeoVideo.getJSONObject("pictures").getJSONArray("sizes").getJSONObject(0).getString("link");
		this.videoURL = VimeoVideo.generateLink(vimeoVideo.getString("link"));
		this.tag = "";
	}
	
	@Override
	public String toString() {
		return "{"
				+ "Title: " +this.title+
				" Duration: "+this.duration+
				" Thumbnail: "+this.pictureLink+
				" URL: "+this.videoURL+
				" Tag: "+this.tag+
				"}";
	}
	
	public static String generateLink(String link) {
		try {
			// Keeps only the digits of the last path segment, e.g. a link ending "/4378389" gives
			// id 4378389, then reads the whole config response and returns the url of the first
			// progressive entry.
			String id = link.substring(link.lastIndexOf("/"));
			
			String digits ="";
			for(char c: id.toCharArray()) {
				if(Character.isDigit(c)) {
					digits+=c;
				}
			}
			id = digits;
			
			URL url = new URL("https://player.vimeo.com/video/"+id+"/config");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
			String line = "", data = "";
			while ((line= br.readLine()) != null) {
				data += line;
			}
			br.close();
			JSONObject toParse = new JSONObject(data);
			return toParse.getJSONObject("request").getJSONObject("files").getJSONArray("progressive").getJSONObject(0).getString("url");
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void main(String[] args) throws Exception {
		String link = "https://vimeo.com/4378389";
		
		VimeoVideo.generateLink(link);
	}
}
