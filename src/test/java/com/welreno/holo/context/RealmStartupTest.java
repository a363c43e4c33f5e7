package com.welreno.holo.context;

import com.welreno.holo.data.dao.PoseDao;
import com.welreno.holo.data.model.Pose;
import com.welreno.test.HoloTestCase;

import org.junit.Test;

import java.util.Arrays;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;

/** A pose left flagged as downloading by a process that died is cleared when the app starts again. */
public class RealmStartupTest extends HoloTestCase {

    @Test
    public void startClearsDownloadingFlagsLeftInTheStore() {
        Pose downloading = new Pose();
        downloading.setId("p-wave");
        downloading.setDownloadingInternal(true);
        Pose downloaded = new Pose();
        downloaded.setId("p-jump");
        downloaded.setDownloadedInternal(true);
        new PoseDao().saveAll(Arrays.asList(downloading, downloaded));

        // The process starts again on the same files: the application's start runs once more.
        app().onCreate();

        Realm realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(Pose.class).equalTo("downloadingInternal", true).count());
        assertEquals(2, realm.where(Pose.class).count());
        assertEquals(1, realm.where(Pose.class).equalTo("downloadedInternal", true).count());
        realm.close();
    }
}
