package com.welreno.holo.data.dao;

import android.app.Activity;

import com.welreno.holo.data.model.Character;
import com.welreno.holo.data.model.Filter;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.Tag;
import com.welreno.holo.data.model.TagPointer;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.holo.ui.store.adapters.StoreSearchAdapter;
import com.welreno.holo.ui.store.generic.PoseCardPresenter;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The catalogue stored through the DAOs and read back by the queries the store's adapters make. */
public class CatalogueDaoTest extends HoloTestCase {

    @Test
    public void catalogueStoredThroughDaosReadsBackByQuerySortLinkAndDistinct() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new TagDao().saveAll(Arrays.asList(new Tag("t-dance", "en", "Dance", "dance"), new Tag("t-fun", "en", "Fun", "fun")));
        PoseDao poseDao = new PoseDao();
        poseDao.saveAll(Arrays.asList(
                pose("p-wave", "Wave", "c-ava", "Ava", 120, "t-fun"),
                pose("p-dance", "Dance", "c-ava", "Ava", 80, "t-dance", "t-fun"),
                pose("p-jump", "Jump", "c-bo", "Bo", 45, "t-fun"),
                pose("p-spin", "Spin", "c-bo", "Bo", 200, "t-dance")));
        FilterDao filterDao = new FilterDao();
        filterDao.saveAll(Arrays.asList(new Filter("f-pop", "popular", 0, 0, "Popular", 1, null, "popular"),
                new Filter("f-feat", "feature", 0, 0, "Featured", 0, null, "featured")));

        // Query and change listener: a character's poses through the DAO's LiveData, seen at once
        // and again after a transaction adds one.
        final List<List<? extends Pose>> avaPoses = new ArrayList<>();
        poseDao.listBy(Pose.CHARACTER_ID_FIELD, "c-ava").observeForever(avaPoses::add);
        assertEquals(Arrays.asList("Wave", "Dance"), names(avaPoses.get(0)));
        // A pose that isn't stored gives a LiveData with no value.
        assertNull(poseDao.view("p-none").getValue());
        final List<List<? extends Filter>> filters = new ArrayList<>();
        filterDao.listAllSortedByOrder().observeForever(filters::add);
        poseDao.save(pose("p-bow", "Bow", "c-ava", "Ava", 10));
        filterDao.save(new Filter("f-dance", "tag", 0, 0, "Dance", 2, "t-dance", "dance"));
        idle();
        assertEquals(Arrays.asList("Wave", "Dance", "Bow"), names(avaPoses.get(avaPoses.size() - 1)));
        List<String> filterNames = new ArrayList<>();
        for (Filter f : filters.get(filters.size() - 1)) {
            filterNames.add(f.getName());
        }
        assertEquals(Arrays.asList("Featured", "Popular", "Dance"), filterNames);

        // Link field: the tag tab's query, sorted by "-popularity" as the browse adapter does.
        final List<List<Pose>> shown = new ArrayList<>();
        PoseBrowseAdapter browse = new PoseBrowseAdapter(activity, PoseCardPresenter.TYPE_BROWSE);
        browse.setOnPosesUpdated(shown::add);
        browse.setSortOrder("-popularity");
        Realm realm = Realm.getDefaultInstance();
        browse.setQuery(realm.where(Pose.class).contains("tags.id", "t-dance"));
        realm.close();
        assertEquals(Arrays.asList("Spin", "Dance"), names(shown.get(0)));

        // Distinct: search lists each character once, whatever number of poses it has.
        StoreSearchAdapter search = new StoreSearchAdapter(activity);
        search.getFilter().filter("bo");
        waitUntil("search results", () -> search.getCount() > 0);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < search.getCount(); i++) {
            found.add(search.getItem(i).getType() + ":" + search.getItem(i).getName());
        }
        assertEquals(Arrays.asList("character:Bo", "pose:Bow"), found);
    }

    private static Pose pose(String id, String name, String characterId, String characterName, long popularity,
                             String... tagIds) {
        Pose pose = new Pose();
        pose.setId(id);
        pose.setName(name);
        pose.setVisibility(Pose.VISIBILITY_PUBLIC);
        pose.setCharacterId(characterId);
        pose.setCharacter(new Character(characterId, characterName, characterName.toLowerCase()));
        pose.setPopularity(popularity);
        RealmList<TagPointer> tags = new RealmList<>();
        for (String tagId : tagIds) {
            tags.add(new TagPointer(tagId));
        }
        pose.setTags(tags);
        return pose;
    }

    private static List<String> names(List<? extends Pose> poses) {
        List<String> names = new ArrayList<>();
        for (Pose pose : poses) {
            names.add(pose.getName());
        }
        return names;
    }
}
