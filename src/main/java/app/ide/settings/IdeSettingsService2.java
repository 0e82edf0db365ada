/*
 * Declares asynchronous operations to list and import IDE profiles and keymaps, using Kotlin's
 * suspend convention: a Continuation receives the typed response, and the Object returned is
 * either the result or a suspension marker.
 */
package app.ide.settings;

import com.altatix.client.response.ide.IdeKeymapsResponse;
import com.altatix.client.response.ide.IdeProfileResponse;
import com.altatix.client.response.ide.IdeProfilesResponse;

import java.nio.file.Path;

import kotlin.coroutines.Continuation;

public interface IdeSettingsService2 {
    Object fetchProfiles(Continuation<? super IdeProfilesResponse> continuation);

    Object importProfile(Path path, String name, Continuation<? super IdeProfileResponse> continuation);

    Object fetchKeymaps(Continuation<? super IdeKeymapsResponse> continuation);

    /**
     * Unlike importProfile, this returns the keymaps collection response, not a single-item one.
     */
    Object importKeymap(Path path, String name, Continuation<? super IdeKeymapsResponse> continuation);
}
