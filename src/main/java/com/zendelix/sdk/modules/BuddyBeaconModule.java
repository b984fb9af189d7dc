/*
 * Builds a request for the positions that a set of users' buddy beacons sent. The user ids are
 * joined into one comma-separated query parameter on the community buddy beacon history path. The
 * answer is parsed into a community result that wraps a list of messages, and it is fetched
 * without caching.
 */
package com.zendelix.sdk.modules;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ApiRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.community.CommunityResult;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The positions that users' buddy beacons sent.
 */
public final class BuddyBeaconModule {

    private final OAX sdk;

    public BuddyBeaconModule(@NonNull OAX sdk) {
        this.sdk = sdk;
    }

    /** The positions the users sent, the latest first; null without users. */
    @Nullable
    public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(@NonNull List<String> userIds) {
        // An empty list gives no request at all instead of a call with an empty users parameter,
        // so callers must handle null.
        if (userIds.isEmpty()) {
            return null;
        }
        // The URL is built once, when the method is called, and the request lambda reuses it; ids
        // a and b give users=a,b.
        HttpUrl url = sdk.getConfiguration().getApiServer().url("community/buddybeacon/history")
                .addQueryParameter("users", String.join(",", userIds))
                .build();
        TypeFactory types = ObjectMappers.getSharedMapper().getTypeFactory();
        // The nested type is put together from class tokens, because the generic list element type
        // cannot be named as one class.
        JavaType type = types.constructParametricType(CommunityResult.class, types.constructCollectionType(List.class, BuddyBeaconMessage.class));
        return new ApiRequest<>(sdk, () -> new Request.Builder().url(url).build(), type, ApiRequest.Companion.noCache());
    }
}
