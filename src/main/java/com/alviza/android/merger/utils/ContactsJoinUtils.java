/*
 * Joins several Android contacts into one by writing "keep together" aggregation exceptions
 * between all their raw contacts through the contacts provider. joinContacts checks the ids and
 * splits large sets into chunks. joinByContactIds looks up the raw contact ids behind a chunk, and
 * joinRawContacts turns them into one batch of exceptions that applyOperations sends to the
 * provider. For a main call, findCommonContactId then checks that every raw contact now shares one
 * contact id, and a failed quick join is retried with the full pairwise join. A result of -1 means
 * the join failed or could not be verified.
 */
package com.alviza.android.merger.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.alviza.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactsJoinUtils {

    /**
     * Reads the raw contact ids of the given contacts and hands them to joinRawContacts. The ids
     * are collected in query order, so the first row becomes the hub of a quick join. A null
     * cursor returns -1 without touching the provider.
     */
    private static long joinByContactIds(Context context, Set<Long> contactIds, boolean quick, boolean isMainCall) {
        Cursor c = context.getContentResolver().query(
            ContactsContract.RawContacts.CONTENT_URI,
            JoinContactQuery.projection,
            buildContactIdSelection(contactIds),
            null,
            null
        );

        if (c == null) {
            MergerLogUtils.logError("joinContacts - Cursor is null");
            return -1;
        }

        List<Long> rawContactIds;
        try {
            rawContactIds = new ArrayList<Long>(c.getCount());
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                // Column 0 is RawContacts._ID, by the order of JoinContactQuery.projection.
                rawContactIds.add(i, c.getLong(0));
            }
        } finally {
            c.close();
        }

        return joinRawContacts(context, contactIds, rawContactIds, quick, isMainCall);
    }

    private static long joinRawContacts(Context context, Set<Long> originalContactIds, List<Long> rawContactIds, boolean quick,
                                        boolean isMainCall) {
        // Quick mode links the first raw contact to each other one in both directions, which gives
        // 2(n-1) operations. Full mode links every ordered pair, which gives n(n-1). With 4 raw
        // contacts that is 6 against 12. All operations go to the provider in a single applyBatch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Insert aggregation exceptions that keep the raw contacts together
        if (quick) {
            MergerLogUtils.logVerbose("Joining contacts: " + originalContactIds + ", w/ raws " + rawContactIds + " quickly");
            for (int i = 1; i < rawContactIds.size(); i++) {
                addAggregationException(operations, rawContactIds.get(0), rawContactIds.get(i));
                addAggregationException(operations, rawContactIds.get(i), rawContactIds.get(0));
            }
        } else {
            MergerLogUtils.logVerbose("Joining contacts: " + originalContactIds + ", w/ raws " + rawContactIds + " slowly");
            for (int i = 0; i < rawContactIds.size(); i++) {
                for (int j = 0; j < rawContactIds.size(); j++) {
                    if (i != j) {
                        addAggregationException(operations, rawContactIds.get(i), rawContactIds.get(j));
                    }
                }
            }
        }

        // Stays 0 when isMainCall is false and the batch applied, because no check is run in that
        // case.
        long joinedId = 0;

        if (applyOperations(context, operations) && isMainCall) {
            /**
             * With isMainCall set, verify that all raw contacts now belong to a single contact.
             * If a quick join didn't succeed, fall back to joining every pair of raw contacts.
             */

            joinedId = findCommonContactId(context, rawContactIds);
            if (joinedId < 0 && quick) { // quick join did not succeed, retry with the full pairwise join
                // The retry passes quick=false, so it recurses at most once; its own
                // findCommonContactId result becomes the answer.
                joinedId = joinRawContacts(context, originalContactIds, rawContactIds, false, true);
            }
        } else if (isMainCall) {
            // Reached when the batch threw, so no contact id can be reported.
            joinedId = -1;
        }

        return joinedId;
    }

    /**
     * Builds an selection string for a query into the contacts, using the "contact id" column.
     * <p>
     * Example: contact_id IN (8,4,15)
     * @return The selection string, ready to be passed to a query.
     */
    private static String buildContactIdSelection(Set<Long> contactIds) {
        StringBuilder s = new StringBuilder();
        s.append(ContactsContract.RawContacts.CONTACT_ID).append(" IN (");
        for (Long contactId : contactIds) {
            // Ids are written as bare numbers, and the loop leaves a trailing comma that the next
            // step removes: for 8,4,15 the builder holds "8,4,15," before the delete.
            s.append(contactId).append(",");
        }
        s.deleteCharAt(s.length()-1);
        s.append(")");
        return s.toString();
    }

    /**
     * Given a set of operations used to join raw contacts together, append another operation
     * that will join two specific raw contacts.
     *
     * @param operations the current operations
     */
    private static void addAggregationException(ArrayList<ContentProviderOperation> operations,
                                                long rawId1, long rawId2) {
        // Aggregation exceptions are written with an update on this URI. The pair is directed, so
        // callers add both orders when they need them.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
        builder.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
        builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawId1);
        builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawId2);
        // Allows the provider to yield between operations, which matters in the long batches of a
        // full pairwise join.
        builder.withYieldAllowed(true);

        operations.add(builder.build());
    }

    /**
     * The contact id -1 is rejected, since -1 is this class's failure value. Sets of up to 11 ids
     * are joined in one call. Larger sets are consumed 11 at a time, and each chunk's result id is
     * carried into the next chunk. For 25 ids: 11 ids give A, then A plus 10 more give B, then B
     * plus the last 4 are joined for the final id.
     */
    public static long joinContacts(Context context, Set<Long> contactIds, boolean quick) {
        for (Long id : contactIds) {
            if (id == -1) {
                MergerLogUtils.logError("Invalid arguments for joinContacts request");
                return -1;
            }
        }

        long joinedId;
        if (contactIds.size() <= 11) {
            joinedId = joinByContactIds(context, contactIds, quick, true);
        } else {
            Set<Long> firstSet = new HashSet<Long>();
            Iterator<Long> iterator = contactIds.iterator();
            joinedId = -1;
            while (iterator.hasNext()) {
                firstSet.add(iterator.next());
                // Removes ids from the caller's set, so a set larger than 11 is empty when this
                // method returns.
                iterator.remove();
                if (firstSet.size() >= 11) {
                    joinedId = joinByContactIds(context, firstSet, quick, true);
                    firstSet.clear();
                    firstSet.add(joinedId);
                }
            }
            // Also runs when the set holds only the last carried id, for example after exactly 21
            // ids.
            if (firstSet.size() > 0) {
                joinedId = joinByContactIds(context, firstSet, quick, true);
            }
        }

        return joinedId;
    }

    /**
     * Used after a join to find the common contact id of raw contacts that are now
     * joined into a single contact.
     */
    private static long findCommonContactId(Context context, List<Long> rawContactIds) {
        long contactId = -1;
        if (rawContactIds.size() == 0) {
            return contactId;
        }

        // List.toString gives "[5, 9]", and swapping the brackets yields "(5, 9)" for the SQL IN
        // clause.
        StringBuilder idsSet = new StringBuilder(rawContactIds.toString());
        idsSet.setCharAt(0, '(');
        idsSet.setCharAt(idsSet.length()-1, ')');

        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts._ID + " IN " + idsSet.toString(),
                null,
                null);

        try {
            if (c != null && c.moveToFirst()) {
                // Column 0 is the contact id and column 1 the raw contact id. The first row sets
                // the expected contact id, and any later row with a different one makes the result
                // -1. No rows also gives -1.
                contactId = c.getLong(0);

                boolean success = true;
                while (c.moveToNext()) {
                    if (c.getLong(0) != contactId) {
                        MergerLogUtils.logError("join of raw " + c.getLong(1) + " into " + contactId + " failed");
                        success = false;
                    }
                }
                if (!success) {
                    contactId = -1;
                }
            } else {
                contactId = -1;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return contactId;
    }

    /**
     * Apply operations, using Content Provider Operation API.
     * @return Whether operations have been applied successfully.
     */
    public static boolean applyOperations(Context context, ArrayList<ContentProviderOperation> operations) {
        boolean success = false;

        try {
            // Locks on the list itself, so two threads handing in the same list cannot apply or
            // clear it at once.
            synchronized (operations) {
                ContentProviderResult[] results = context.getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY, operations
                );
                LogUtils.silentLog("results=" + Arrays.toString(results));
                // The list is emptied only after a successful batch, so it can be reused. After a
                // failure it is left as it was and false is returned.
                operations.clear();
                success = true;
            }
        } catch (RemoteException rex) {
            // Level 0 maps to Log.e in MergerLogUtils.logLevel.
            MergerLogUtils.logLevel(0, "Error applying Content Provider Operation batch " + rex.getMessage());
        } catch (OperationApplicationException oaex) {
            MergerLogUtils.logLevel(0, "Error applying Content Provider Operation batch " + oaex.getMessage());
            oaex.printStackTrace();
        } catch (NullPointerException npex) {
            MergerLogUtils.logLevel(0, "Error applying Content Provider Operation batch " + npex.getMessage());
            npex.printStackTrace();
        }

        return success;
    }

    /**
     * joinByContactIds reads index 0, so _ID has to stay the first column.
     */
    private interface JoinContactQuery {
        final static String[] projection = {
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.CONTACT_ID
        };
    }
}
