/*
 * Combines a local and a remote billing response into one ProductsResult. Ids and tags are each
 * concatenated, local first and then remote. A missing value or a null list counts as empty, and
 * duplicates are kept.
 */
package pellevan.saykit.core;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class OfferMerger {
    public static final ProductsResult mergeOffers(BillingResponse local, BillingResponse remote) {
        // getValue must return a BidRequest or null, or the cast throws.
        BidRequest localRequest = (BidRequest) local.getValue();
        List localIds;
        if (localRequest == null || (localIds = localRequest.ids) == null) {
            localIds = CollectionsKt.emptyList();
        }
        BidRequest remoteRequest = (BidRequest) remote.getValue();
        List remoteIds;
        if (remoteRequest == null || (remoteIds = remoteRequest.ids) == null) {
            remoteIds = CollectionsKt.emptyList();
        }
        // For example, local ids [a, b] and remote ids [b] give [a, b, b].
        List ids = CollectionsKt.plus(localIds, remoteIds);
        BidRequest localTagsRequest = (BidRequest) local.getValue();
        List localTags;
        if (localTagsRequest == null || (localTags = localTagsRequest.tags) == null) {
            localTags = CollectionsKt.emptyList();
        }
        BidRequest remoteTagsRequest = (BidRequest) remote.getValue();
        List remoteTags;
        if (remoteTagsRequest == null || (remoteTags = remoteTagsRequest.tags) == null) {
            remoteTags = CollectionsKt.emptyList();
        }
        List tags = CollectionsKt.plus(localTags, remoteTags);
        ProductOffers mergedOffers = new ProductOffers(ids, tags);
        // The remote error takes precedence over the local one
        BillingError error = remote.getError();
        // The local error is used only when the remote one is null; if both are null, the result
        // has no error.
        if (error == null) {
            error = local.getError();
        }
        return new ProductsResult(mergedOffers, error);
    }
}
