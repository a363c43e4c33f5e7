// Stands in for Realm Java 3.x (in-memory): io.realm.PoseRealmProxyInterface, the accessor interface
// Realm's annotation processor generates for com.welreno.holo.data.model.Pose, which implements it.
// The methods are exactly those Pose overrides; the in-memory store itself reads and writes Pose's
// fields by reflection, like every other model's.
package io.realm;

// Named explicitly so that it shadows java.lang.Character.
import com.welreno.holo.data.model.Character;
import com.welreno.holo.data.model.PoseDisplayProperties;
import com.welreno.holo.data.model.scene.SceneWrapper;

public interface PoseRealmProxyInterface {
    Character realmGet$character();
    String realmGet$characterId();
    PoseDisplayProperties realmGet$display();
    long realmGet$downloadStarted();
    boolean realmGet$downloadedInternal();
    boolean realmGet$downloadedSprite();
    boolean realmGet$downloadedSpritePreview();
    boolean realmGet$downloadedThumbnail();
    boolean realmGet$downloadedUnused();
    boolean realmGet$downloadingInternal();
    int realmGet$featuredOrder();
    String realmGet$id();
    long realmGet$lastSpriteLoad();
    long realmGet$lastUseTimestamp();
    String realmGet$local();
    String realmGet$name();
    long realmGet$popularity();
    RealmList realmGet$postEffects();
    String realmGet$releaseVersion();
    String realmGet$releaseVersionDatetime();
    SceneWrapper realmGet$sceneWrapper();
    String realmGet$state();
    RealmList realmGet$tags();
    Long realmGet$uniqueInt();
    String realmGet$uniqueName();
    String realmGet$visibility();
    void realmSet$character(Character character);
    void realmSet$characterId(String characterId);
    void realmSet$display(PoseDisplayProperties display);
    void realmSet$downloadStarted(long downloadStarted);
    void realmSet$downloadedInternal(boolean downloadedInternal);
    void realmSet$downloadedSprite(boolean downloadedSprite);
    void realmSet$downloadedSpritePreview(boolean downloadedSpritePreview);
    void realmSet$downloadedThumbnail(boolean downloadedThumbnail);
    void realmSet$downloadedUnused(boolean downloadedUnused);
    void realmSet$downloadingInternal(boolean downloadingInternal);
    void realmSet$featuredOrder(int featuredOrder);
    void realmSet$id(String id);
    void realmSet$lastSpriteLoad(long lastSpriteLoad);
    void realmSet$lastUseTimestamp(long lastUseTimestamp);
    void realmSet$local(String local);
    void realmSet$name(String name);
    void realmSet$popularity(long popularity);
    void realmSet$postEffects(RealmList postEffects);
    void realmSet$releaseVersion(String releaseVersion);
    void realmSet$releaseVersionDatetime(String releaseVersionDatetime);
    void realmSet$sceneWrapper(SceneWrapper sceneWrapper);
    void realmSet$state(String state);
    void realmSet$tags(RealmList tags);
    void realmSet$uniqueInt(Long uniqueInt);
    void realmSet$uniqueName(String uniqueName);
    void realmSet$visibility(String visibility);
}
