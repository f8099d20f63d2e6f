/*
 * Checks link resolution through the player config that Sites serves: a catalog id gives its file
 * URL, an unknown id gives null, and a 401 status makes VimeoVideos throw.
 */
package dev.env.videodownloader;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(SitesRunner.class)
public class VimeoVideoTest
{
	@Test
	public void resolvesTheSampleLinkThroughThePlayerConfig() throws Exception
	{
		VimeoVideo.main(new String[0]);
		assertEquals("https://player.vimeo.com/file/4378389.mp4",VimeoVideo.generateLink("https://vimeo.com/4378389"));
		assertNull(VimeoVideo.generateLink("https://vimeo.com/1"));
	}

	@Test(expected=Exception.class)
	public void answerOtherThanOkIsNoResult() throws Exception
	{
		new VimeoVideos("HTTP Status Code: \n401\nJson: \n{\"data\":[]}\nHeaders: \n{}");
	}
}
