/*
 * Splits the answer at its two markers, checks the status, then adds one VimeoVideo per element of
 * the JSON data array, in order.
 */
package dev.env.videodownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The videos of a Vimeo API answer, read from the text of its VimeoResponse:
 * "HTTP Status Code: \n<code>\nJson: \n<json>\nHeaders: \n<json>".
 */
public class VimeoVideos extends ArrayList<VimeoVideo>
{
	public VimeoVideos(String response) throws Exception
	{
		String[] parts=response.split("\nJson: \n|\nHeaders: \n");
		// For example, "HTTP Status Code: \n401" leaves "401" after the first newline, so the
		// constructor throws before any video is added.
		String code=parts[0].substring(parts[0].indexOf('\n')+1);
		if(!code.equals("200"))
		{
			throw new Exception("Vimeo answered "+code);
		}
		JSONArray data=new JSONObject(parts[1]).getJSONArray("data");
		for(int i=0;i<data.length();i++)
		{
			add(new VimeoVideo(data.getJSONObject(i)));
		}
	}
}
