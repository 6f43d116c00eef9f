/*
 * Shows groups of duplicate contacts read from a serialized match file, lets the user tick which
 * groups to join, and hands the ticked groups to JoinerService by writing them back to a match
 * file. onCreate builds the views, then a background task reads the file into mergeHolders. Back
 * on the main thread it binds the adapter. Then either a "yes" reply carried in the launching
 * intent merges everything at once, or the file is deleted and warning text and a contact
 * consistency check run in further background tasks. saveMatchFile is public and static, so it can
 * write the same file format without an activity instance.
 */
package com.alviza.android.merger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alviza.android.GlobalSettings;
import com.alviza.android.Settings;
import com.alviza.android.board.filters.SimFilter;
import com.alviza.android.merger.info.MergerInfoEntry;
import com.alviza.android.merger.info.NameLoader;
import com.alviza.android.merger.utils.MergerLogUtils;
import com.alviza.android.utils.GlobalUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.Query;
import com.alviza.android.utils.analytics.Analytics;
import com.alviza.android.utils.network.NetworkUtils;
import com.alviza.android.utils.theme.BaseThemeUtils;
import com.alviza.android.utils.theme.ThemedAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MergerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * A string resource id reused as the notification id. The error notification and the cancel in
     * handleVoiceReply both use it, so they act on the same notification slot.
     */
    public static final int notificationId = R.string.merger;
    protected CheckBox selectAllBox;
    protected Button confirmButton;
    ExpandableListView listView;
    /**
     * Contacts that have no raw contacts, as found by findZombieContacts. It is assigned on a
     * background thread and only logged.
     */
    private Map<Long, String> zombies;
    /**
     * Stays null until readMatchFile succeeds. setAllSelected, updateConfirmButton and
     * mergeSelected return early while it is null.
     */
    private ArrayList<MergeHolder> mergeHolders = null;
    private MergerAdapter adapter = null;
    /**
     * False only during the first onContentChanged call, which comes from setContentView in
     * initViews before any adapter exists. Later content changes re-attach the current adapter.
     */
    boolean initialized = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and before setContentView, so the theme is in place when
        // views are inflated.
        BaseThemeUtils.applyTheme(this, R.style.Theme_White_Activity_ActionBar);
        super.onCreate(savedInstanceState);
        // Shared with the background load, which records a lap once the file has been read.
        final LogUtils.Timing timing = new LogUtils.Timing(this);

        initViews();

        final Intent intent = getIntent();
        String source = intent.getStringExtra("com.alviza.android.merger.source");
        Analytics.trackPageDelayed(this, "Settings").setScreenName(getClass().getSimpleName()).setSource(source);

        loadMergeList(timing, intent);
    }

    /**
     * The file is read off the main thread. onPostExecute then picks one of three outcomes. A null
     * or empty list finishes the activity. A merge_all request with a "yes" reply merges
     * everything without showing the list. Otherwise the list is shown, the match file is removed,
     * and the warnings and zombie check start.
     */
    private void loadMergeList(final LogUtils.Timing timing, final Intent intent) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                getMatchFile(intent);

                timing.lap("done loading file", true);

                // Still null here when there was no file, when the file path lay outside the files
                // directory, or when deserialization failed.
                if (mergeHolders == null) {
                    MergerLogUtils.logError("MergerActivity called without a list to merge");
                    finish();
                } else {
                    MergerLogUtils.logTagged(getClass(), "Starting merging activity with " + mergeHolders.size() + " duplicates");
                }

                return null;
            }

            protected void onPostExecute(Void aVoid) {
                if (mergeHolders != null && !mergeHolders.isEmpty()) {
                    bindAdapter();
                    boolean selectAll = intent.getBooleanExtra("com.alviza.android.merger.merge_all", false);
                    // The merge_all extra is tested first, so the RemoteInput results are only
                    // read when that extra is true. A false return falls through to showing the
                    // list, although a "no" reply has already called finish.
                    if (selectAll && handleVoiceReply(intent)) {
                        // The join service reads the rewritten match file, so it is not deleted.
                        Settings.setFoundDuplicates(0);
                        return;
                    }
                    // Holders arrive with whatever joinable flags were serialized, so the button
                    // state is computed from them right away.
                    updateConfirmButton();

                    // The list is now in memory, so the file is no longer needed. This also resets
                    // the stored duplicate count to 0.
                    deleteMatchFile(getIntent());
                    // Both tasks run after bindAdapter because the warning header is attached to
                    // the list view that now holds the adapter.
                    loadWarnings();
                    detectZombies();
                } else {
                    finish();
                }
            }
        }.execute();
    }

    /**
     * setContentView triggers onContentChanged, which looks up listView. So listView is set before
     * any adapter is attached.
     */
    private void initViews() {
        setContentView(R.layout.merger);
        BaseThemeUtils.applyThemeColors(MergerActivity.this, findViewById(R.id.action_bar_container));

        setTitle(getString(R.string.merge_summary));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        selectAllBox = (CheckBox) findViewById(android.R.id.selectAll);
        confirmButton = (Button) findViewById(android.R.id.button1);
    }

    /**
     * Deletes the file only when its canonical path lies inside the app's files directory. A
     * failed delete is only logged.
     */
    private void deleteMatchFile(Intent intent) {
        Settings.setFoundDuplicates(0);
        File matchFile = (File) intent.getSerializableExtra("com.alviza.android.merger.file");
        if (matchFile != null && isInFilesDir(matchFile)) {
            if (!matchFile.delete())
                LogUtils.warn("couldn't delete merges file");
        }
    }

    /**
     * Reads the "com.alviza.android.reply" text from the RemoteInput results. A case-insensitive
     * "yes" ticks every group, merges, shows a toast, finishes and clears the notification, then
     * returns true. "no" finishes but returns false. A missing or different reply returns false
     * and leaves the list in place.
     */
    private boolean handleVoiceReply(Intent intent) {
        CharSequence charSequence = RemoteInput.getResultsFromIntent(intent)
                .getCharSequence("com.alviza.android.reply");
        if (charSequence == null) {
            LogUtils.error("Couldn't get voice input param");
        } else {
            if ("yes".equalsIgnoreCase(charSequence.toString())) {
                setAllSelected(true);
                // mergeSelected writes the file, starts JoinerService and finishes the activity
                // itself.
                mergeSelected();
                Toast.makeText(MergerActivity.this, R.string.merging_contacts, Toast.LENGTH_LONG).show();
                finish();
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(MergerActivity.notificationId);
                return true;
            } else if ("no".equalsIgnoreCase(charSequence.toString())) {
                finish();
            }
        }
        return false;
    }

    /**
     * The adapter wraps the same list object, so checkbox changes made through it set the joinable
     * flags on mergeHolders directly.
     */
    private void bindAdapter() {
        adapter = new MergerAdapter(this, mergeHolders);
        setListAdapter(adapter);
        ((TextView) findViewById(R.id.count)).setText(getString(R.string.num_dups_found, String.valueOf(mergeHolders.size())));

        selectAllBox = (CheckBox) findViewById(android.R.id.selectAll);
        confirmButton = (Button) findViewById(android.R.id.button1);
    }

    /**
     * Takes the file from the intent extra and returns null, leaving mergeHolders null, if it lies
     * outside the files directory. With no extra it falls back to the default file name in the
     * files directory, but only if that file exists. A null file makes readMatchFile do nothing.
     */
    @SuppressWarnings("unchecked")
    private File getMatchFile(Intent intent) {
        File matchFile = (File) intent.getSerializableExtra("com.alviza.android.merger.file");
        if (matchFile != null && !isInFilesDir(matchFile)) {
            MergerLogUtils.logError("MergerActivity called with an invalid list file");
            return null;
        }
        if (matchFile == null) {
            matchFile = new File(getFilesDir(), "merger_plus.matchFile");
            if (!matchFile.exists()) {
                matchFile = null;
            }
        }

        readMatchFile(matchFile);
        return matchFile;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so filesDir + "/../x" fails the test. The
     * appended separator stops a sibling directory such as "files_old" from matching the prefix
     * "files". Any IOException counts as outside.
     */
    private boolean isInFilesDir(File file) {
        try {
            String base = getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deserializes a raw ArrayList and casts it unchecked. Any failure, including a stream whose
     * root object is not an ArrayList, is logged and finishes the activity while mergeHolders
     * keeps its previous value. Both streams are closed quietly, the object stream first.
     */
    private void readMatchFile(File matchFile) {
        if (matchFile == null) return;

        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            try {
                fileInputStream = new FileInputStream(matchFile);
                objectInputStream = new ObjectInputStream(fileInputStream);
                mergeHolders = (ArrayList) objectInputStream.readObject();
            } catch (Exception e) {
                MergerLogUtils.logError("MergerActivity called with an invalid list file");
                finish();
            }
        } finally {
            NetworkUtils.closeQuietly(objectInputStream);
            NetworkUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Sets the flag on every holder and then notifies the adapter so the group checkboxes redraw.
     * The adapter must already be bound, which holds on both calling paths.
     */
    protected void setAllSelected(boolean checked) {
        if (mergeHolders == null)
            return;

        for (MergeHolder mergeHolder : mergeHolders) {
            mergeHolder.setJoinable(checked);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * For a non-empty list, allSelected can only end true when every holder is joinable, which
     * already makes atLeastOneSelected true. So the button is enabled exactly when at least one
     * group is ticked. For example, three groups with one ticked enable it, and none ticked
     * disable it.
     */
    private void updateConfirmButton() {
        if (mergeHolders != null) {
            boolean atLeastOneSelected = false;
            boolean allSelected = selectAllBox.isSelected();
            for (MergeHolder merge : mergeHolders) {
                allSelected = allSelected && merge.isJoinable();
                atLeastOneSelected = atLeastOneSelected || merge.isJoinable();
            }
            confirmButton.setEnabled(allSelected || atLeastOneSelected);
        }
    }

    /**
     * Collects the joinable holders in list order and writes them through saveMatchFile, which
     * also stores the file in the service intent. The service starts only if the write succeeded.
     * The analytics count and finish happen either way.
     */
    private void mergeSelected() {
        if (mergeHolders == null) {
            LogUtils.error("merge-selected when list is null");
            return;
        }

        Analytics.createEventParams(this, "Merge+", "Actions", "Merge duplicates clicks").addParam("Select All", selectAllBox.isChecked() ? "true" : "false");

        final ArrayList<MergeHolder> selected = new ArrayList<MergeHolder>();
        for (MergeHolder merge : mergeHolders) {
            if (merge.isJoinable())
                selected.add(merge);
        }
        final Intent intent = new Intent(MergerActivity.this, JoinerService.class);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean fileWritten = saveMatchFile(selected, intent, getFilesDir(), this, getClass(), notificationManager);

        if (!fileWritten) {
            LogUtils.error("couldn't write merges to file");
        } else {
            startService(intent);
        }

        Analytics.createEventParamsWithValue(this, "Merge+", "Notifications", "Duplicate contacts merged", (long) selected.size()).addParam("Select All", selectAllBox.isChecked() ? "true" : "false");
        finish();
    }

    /**
     * Writes the list to the fixed file name inside dir, replacing any existing file. It stores
     * the File under the same extra key that getMatchFile and deleteMatchFile read. On an I/O
     * failure it posts an error notification and returns false. cls only supplies the log tag.
     */
    public static boolean saveMatchFile(ArrayList<MergeHolder> selected, Intent intent, File dir, Context context, Class cls, NotificationManager notificationManager) {
        File matchFile;
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        boolean fileWritten = true;
        try {
            matchFile = new File(dir, "merger_plus.matchFile");
            if (matchFile.exists()) {
                matchFile.delete();
                matchFile = new File(dir, "merger_plus.matchFile");
            }
            fileOutputStream = new FileOutputStream(matchFile);

            objectOutputStream = new ObjectOutputStream(fileOutputStream);

            objectOutputStream.writeObject(selected);
            MergerLogUtils.logDebug("Saved matched contacts to matchFile : " + matchFile.getAbsolutePath());

            // Reached only after writeObject returned, so a failed write leaves the intent without
            // the file extra.
            intent.putExtra("com.alviza.android.merger.file", matchFile);

        } catch (FileNotFoundException e) {
            showErrorNotification(e.getMessage(), context, cls, notificationManager);
            fileWritten = false;
        } catch (IOException e) {
            showErrorNotification(e.getMessage(), context, cls, notificationManager);
            fileWritten = false;
        } finally {
            NetworkUtils.closeQuietly(objectOutputStream);
            NetworkUtils.closeQuietly(fileOutputStream);
        }

        return fileWritten;
    }

    /**
     * Logs the message at level 1 under cls. It then posts an auto-cancelling notification with
     * the error ticker under notificationId, so it replaces any earlier notification with that id.
     */
    private static void showErrorNotification(String errorMsg, Context context, Class cls, NotificationManager notificationManager) {
        MergerLogUtils.logClassLevel(cls, 1, "Error matching contacts for merging : " + errorMsg);
        Notification errorNotification = new NotificationCompat.Builder(context)
                .setTicker(context.getString(R.string.error_notification))
                .setSmallIcon(R.drawable.merger_notification)
                .setAutoCancel(true).build();
        notificationManager.notify(notificationId, errorNotification);
    }

    /**
     * Dispatches on view id. The confirm button asks for confirmation first. A group checkbox only
     * refreshes the button. The select-all box applies its checked state to every group before
     * refreshing.
     */
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case (android.R.id.button1):
                showMergeConfirmation();
                break;
            case (android.R.id.checkbox):
                updateConfirmButton();
                break;
            case (android.R.id.selectAll):
                setAllSelected(selectAllBox.isChecked());
                updateConfirmButton();
                break;
        }

    }

    /**
     * Merging happens only from the positive button. Cancel just dismisses the dialog, and the
     * selection is kept.
     */
    private void showMergeConfirmation() {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this);

        builder.setMessage(R.string.merger_are_you_sure);
        builder.setPositiveButton(R.string.merge_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mergeSelected();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * The home/up arrow closes the activity rather than navigating to a parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Runs after each setContentView. It caches the list view and wires its empty view when the
     * layout has one. After the first call it re-attaches the current adapter to the newly found
     * list.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        View emptyView = findViewById(android.R.id.empty);
        listView = (ExpandableListView) findViewById(android.R.id.list);

        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }

        if (initialized) {
            setListAdapter(adapter);
        }
        initialized = true;
    }

    /**
     * Adds a header only while the list has none, so repeated calls cannot stack headers. It
     * returns null when a header already exists.
     */
    private TextView createWarningHeader() {
        TextView warnings = null;

        if (listView != null && listView.getHeaderViewsCount() == 0) {
            warnings = (TextView) LayoutInflater.from(this).inflate(R.layout.merger_warnings, listView, false);
            addWarningHeader(warnings);
        }

        return warnings;
    }

    /**
     * Before KitKat, ListView accepts header views only while no adapter is set. So on older
     * versions the adapter is detached, the header added, and the adapter set again.
     */
    private void addWarningHeader(TextView mWarnings) {
        if (!GlobalSettings.isAtLeastKitKat) {
            listView.setAdapter((ExpandableListAdapter) null);
        }
        listView.addHeaderView(mWarnings);
        if (!GlobalSettings.isAtLeastKitKat) {
            setListAdapter(adapter);
        }
    }

    /**
     * Synchronized on the activity so resetListState and setAdapter run as one step with respect
     * to other callers locking the activity.
     */
    public void setListAdapter(ExpandableListAdapter adapter) {
        synchronized (this) {
            resetListState();
            listView.setAdapter(adapter);
        }
    }

    private void resetListState() {
    }

    /**
     * Built in the background because it queries the contacts provider. The header is created on
     * the main thread, and only when there is text to show.
     */
    private void loadWarnings() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                final LogUtils.Timing timing = new LogUtils.Timing(MergerActivity.this);
                final String warning = buildWarningText();
                timing.finish("done getting merger warnings");
                return warning;
            }

            @Override
            protected void onPostExecute(String warnings) {
                if (!TextUtils.isEmpty(warnings)) {
                    TextView header = createWarningHeader();
                    if (header != null) {
                        header.setText(warnings);
                    }
                }
            }
        }.execute();
    }

    /**
     * Gathers every contact id from all holders, locking each holder's id set while copying it. It
     * then maps each raw contact account type to the distinct contact ids that have a raw contact
     * in it. A contact with raw contacts in two accounts is counted under both, so total can
     * exceed the number of distinct contacts.
     */
    private String buildWarningText() {
        boolean simContactWarning = false;
        Set<Long> ids = new HashSet<>();
        for (MergeHolder holder : mergeHolders) {
            final Set<Long> contactIds = holder.getContactIds();
            synchronized (contactIds) {
                ids.addAll(contactIds);
            }
        }

        Map<String, Set<Long>> accountTypes = new HashMap<>();

        final String selection = ContactsContract.RawContacts.CONTACT_ID + " IN " + GlobalUtils.toSqlList(ids);
        final String[] projection = new String[]{ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.CONTACT_ID};
        final Cursor cursor = Query.query(this, ContactsContract.RawContacts.CONTENT_URI, projection, selection, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String accountType = cursor.getString(0);
                    // HashMap allows a null key, so raw contacts without an account type are
                    // grouped under null.
                    Set<Long> typeIds = accountTypes.get(accountType);
                    if (typeIds == null) {
                        typeIds = new HashSet<>();
                        accountTypes.put(accountType, typeIds);
                    }
                    typeIds.add(cursor.getLong(1));
                }
            } finally {
                cursor.close();
            }
        }

        LogUtils.verbose("Contacts account distribution:");
        String muchDupsAccount = "";
        int maxDups = 0;
        int total = 0;
        int wazeCount = 0;
        int linkedinCount = 0;
        @SuppressWarnings("ConstantConditions")
        Set<Map.Entry<String, Set<Long>>> entries = accountTypes.entrySet();

        // Two specific account types are counted separately and kept out of the maximum. Every
        // other type competes for the largest count. All types add to total.
        for (Map.Entry<String, Set<Long>> entry : entries) {
            int count = entry.getValue().size();

            LogUtils.verbose(entry.getKey() + ": " + count + " contacts");
            if ("com.waze".equals(entry.getKey())) {
                wazeCount = count;
            } else if ("com.linkedin.android".equals(entry.getKey())) {
                linkedinCount = count;
            } else if (count > maxDups) {
                maxDups = count;
                muchDupsAccount = entry.getKey();
            }
            total += count;
        }

        StringBuilder warnings = new StringBuilder();

        // The count must exceed a tenth of total (integer division) and also exceed 5. For
        // example, total 40 gives a limit of 4; a count of 6 passes and reports (int)(6/40*100) =
        // 15%.
        if (wazeCount > total / 10 && wazeCount > 5) {
            appendWarning(warnings, (int) (((float) wazeCount / (float) total) * 100) + "% of duplicates are Waze contacts. There is a known Waze issue, see: https://support.google.com/waze/answer/6154255?hl=en");
        }

        if (linkedinCount > total / 10 && linkedinCount > 5) {
            appendWarning(warnings, (int) (((float) linkedinCount / (float) total) * 100) + "% of duplicates are Linkedin contacts. There is a known Linkedin issue, try turning off Linkedin's contact sync");
        }

        // Only the single largest account is tested. It must exceed a twentieth of total and 5,
        // and must not be the "com.google" type. For example, total 100 and maxDups 6 give 6 > 5
        // and report 6%. If the largest account is excluded, no account warning appears even when
        // a smaller one would qualify.
        if (maxDups > total / 20 && maxDups > 5 && !"com.google".equals(muchDupsAccount)) {
            String warning;
            // Marks that a SIM warning was already given, so the general SIM note below is not
            // added as well.
            simContactWarning = SimFilter.isSimAccountType(muchDupsAccount);
            if (simContactWarning) {
                int percent = (int) (((float) maxDups / (float) total) * 100);
                warning = percent + "% of duplicates are from the SIM card, which can't be merged. See http://www.dialer-help.example/help/#/search=sim+contacts";
            } else {
                int percent = (int) (((float) maxDups / (float) total) * 100);
                warning = percent + "% of duplicates are from " + muchDupsAccount + ". This might be a 3rd party app issue";
            }
            appendWarning(warnings, warning);
        }

        // The general SIM note is added only when no SIM account warning was produced and the
        // settings report SIM contacts that are both present and displayed.
        if (!simContactWarning && Settings.hasSimContacts(true) && Settings.isDisplaySimContacts()) {
            appendWarning(warnings, "Note: You have SIM contacts displayed, SIM contacts can't be merged. See http://www.dialer-help.example/help/#/search=sim+contacts");
        }

        return warnings.toString();
    }

    /**
     * Logs each warning and prefixes it with "* ", separating warnings by newlines. For example,
     * two warnings A and B produce "* A\n* B".
     */
    private void appendWarning(StringBuilder text, String newWarning) {
        LogUtils.warn(newWarning);
        if (text.length() > 0) {
            text.append("\n");
        }
        text.append("* ").append(newWarning);
    }

    /**
     * Runs as a plain Runnable on AsyncTask's serial executor. The result is only logged.
     */
    private void detectZombies() {
        AsyncTask.execute(new Runnable() {
            public void run() {
                final LogUtils.Timing timing = new LogUtils.Timing(MergerActivity.this);
                zombies = findZombieContacts();
                timing.finish("done detecting zombies");

                if (zombies != null && !zombies.isEmpty()) {
                    LogUtils.error("zombies found: ");
                    Set<Map.Entry<Long, String>> entries = zombies.entrySet();
                    for (Map.Entry<Long, String> entry : entries) {
                        LogUtils.error("\t " + entry.getKey() + ": " + entry.getValue());
                    }
                } else {
                    LogUtils.verbose("No zombies found");
                }
            }
        });
    }

    /**
     * Starts with every aggregate contact id and its display name, then removes each contact id
     * referenced by any raw contact. What remains are contacts with no raw contacts. Both queries
     * have no selection, so they scan the whole provider.
     */
    private Map<Long, String> findZombieContacts() {
        Map<Long, String> zombieContacts = new HashMap<>();
        ContentResolver resolver = getContentResolver();

        final String[] contactsProjection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        final Cursor contactsCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, contactsProjection, null, null, null);
        if (contactsCursor != null) {
            try {
                while (contactsCursor.moveToNext()) {
                    zombieContacts.put(contactsCursor.getLong(0), contactsCursor.getString(1));
                }
            } finally {
                contactsCursor.close();
            }
        }

        final String[] rawContactsProjection = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};

        final Cursor rawContactsCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, rawContactsProjection, null, null, null);
        if (rawContactsCursor != null) {
            try {
                while (rawContactsCursor.moveToNext()) {
                    zombieContacts.remove(rawContactsCursor.getLong(1));
                }
            } finally {
                rawContactsCursor.close();
            }
        }

        return zombieContacts;
    }

    /**
     * Each group is one MergeHolder. Its children are the holder's entry sets, one child per set
     * index.
     */
    private static class MergerAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<MergeHolder> holders;
        private LayoutInflater inflater;

        /**
         * Returns a freshly built list on every call, not a cached object.
         */
        @Override
        public Object getChild(int i, int i1) {
            return getEntries(i, i1);
        }

        @Override
        public Object getGroup(int i) {
            return getHolder(i);
        }

        private MergerAdapter(Context context, List<MergeHolder> mergeHolders) {
            this.context = context;
            this.holders = mergeHolders;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return holders.size();
        }

        @Override
        public int getChildrenCount(int i) {
            return holders.get(i).getEntrySetCount();
        }

        public MergeHolder getHolder(int groupPosition) {
            return holders.get(groupPosition);
        }

        /**
         * Name entries are inserted at index 0, so they end up first, in reverse of the set's
         * iteration order. For example, iteration order [phone, nameA, email, nameB] gives [nameB,
         * nameA, phone, email].
         */
        public List<MergerInfoEntry> getEntries(int groupPosition, int childPosition) {
            Set<MergerInfoEntry> entrySet = holders.get(groupPosition).getEntrySet(childPosition);
            List<MergerInfoEntry> entries = new ArrayList<>();
            //Sort the entries so name list will be on the top
            for (MergerInfoEntry entry : entrySet) {
                if (entry instanceof NameLoader.NameInfoEntry) {
                    entries.add(0, entry);
                } else {
                    entries.add(entry);
                }
            }

            return entries;
        }

        /**
         * Group and child ids are simply their positions.
         */
        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Views may be recycled. The old listener is removed before setChecked so the previous
         * holder's listener does not fire for this row. Only then is the listener for this holder
         * attached.
         */
        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.contact_group, viewGroup, false);
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);

            final MergeHolder aHolder = getHolder(i);

            textView.setText(aHolder.getName());
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(aHolder.isJoinable());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    aHolder.setJoinable(b);
                }
            });


            return view;
        }

        /**
         * Shows a 1-based position. It empties the entry container before filling it, because a
         * recycled view still holds the previous child's rows, then inflates one row per entry
         * formatted with the adapter's context.
         */
        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.contact_child_group, viewGroup, false);
            }
            TextView positionView = (TextView) view.findViewById(R.id.position);
            LinearLayout entryContainer = (LinearLayout) view.findViewById(R.id.entry_list);
            positionView.setText(String.valueOf(i1 + 1));

            List<MergerInfoEntry> entries = getEntries(i, i1);

            entryContainer.removeAllViews();
            for (MergerInfoEntry entry : entries) {
                View child = inflater.inflate(R.layout.contact_child, entryContainer, false);
                TextView textView = (TextView) child.findViewById(android.R.id.text1);
                textView.setText(entry.format(context));
                entryContainer.addView(child);
            }

            return view;
        }

        /**
         * Child rows are display-only and cannot be selected.
         */
        @Override
        public boolean isChildSelectable(int i, int i1) {
            return false;
        }
    }
}
