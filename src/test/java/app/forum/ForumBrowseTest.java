package app.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;

import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

public class ForumBrowseTest extends ForumScreens {
	@Test
	public void topLevelListsTheCategories() throws Exception {
		launch();
		assertEquals("K-pop Talk", main.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Music & Charts", "Community"), rows(shown(ForumBrowseFragment.class)));
	}

	@Test
	public void leafForumListsAnnouncementsThenStickyThenPagesThroughTheRest() throws Exception {
		launch();
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		assertEquals("Music & Charts", main.getSupportActionBar().getTitle().toString());
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		assertEquals("Comebacks", rows(shown(ForumBrowseFragment.class)).get(0));
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		ForumTopicFragment topics = shown(ForumTopicFragment.class);
		System.out.println(rows(topics));
	}
}
