/*
 * Loads contact photos as cropped bitmaps for a shared image loader and builds solid-colour
 * placeholders for contacts without one. loadBitmap hands each GridContact to loadContactPhoto.
 * That method first resolves a photo id and type through loadPhotoInfo, preferring the
 * high-resolution file id over the plain photo id. It then opens the matching photo stream, and
 * falls back to the photo blob in the contacts data table when no stream exists. The outcome is
 * written back onto the contact, so later loads can skip the lookup.
 */
package com.alviza.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.Settings;
import com.alviza.android.board.GridContact;
import com.alviza.android.lib.R;
import com.alviza.android.permissions.BasePermissionsUtil;
import com.alviza.android.pics.ImageLoader;
import com.alviza.android.utils.theme.BaseThemeUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BaseContactsImageLoader extends ImageLoader {

    private static final String[] photoIdColumns = new String[]{ContactsContract.Contacts.PHOTO_ID};
    private static final String[] photoDataColumns = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};
    @SuppressLint("InlinedApi")
    private static final String[] photoFileIdColumns = new String[]{ContactsContract.Contacts.PHOTO_FILE_ID};//NON-NLS
    protected Context context;
    private static BaseContactsImageLoader instance = null;

    /**
     * Lazily creates one loader bound to the application context rather than an activity context.
     */
    public static BaseContactsImageLoader getInstance() {
        if (instance == null) {
            instance = new BaseContactsImageLoader(ContactsPlusBaseApplication.getInstance());
        }
        return instance;
    }

    protected BaseContactsImageLoader(Context context) {
        // Decodes at 160 pixels unless a subclass passes another size.
        this(context, 160);
    }

    BaseContactsImageLoader(Context context, int size) {
        super(context, size);
        initPlaceholders(context);
        setImageCache(new ImageCache(0.2f));
        // Fade-in is turned off, so loaded pictures appear immediately.
        setFadeIn(false);
        this.context = context;
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        Bitmap bitmap = null;
        // The loader's data objects must be GridContact; any other type fails the cast.
        bitmap = loadContactPhoto((GridContact) data, getSize());
        return bitmap;

    }

    @SuppressLint("NewApi")
    private Bitmap loadContactPhoto(GridContact data, int size) {
        Bitmap bitmap = null;
        // Without READ_CONTACTS nothing is queried and no bitmap is returned.
        if (!BasePermissionsUtil.checkPermissions(context, null, new String[]{Manifest.permission.READ_CONTACTS})) {
            // don't load the image
            return null;
        }
        AssetFileDescriptor fd = null;
        // Taken together, the condition reruns the lookup for every photoId except the -1000
        // marker, so a contact already known to lack a photo is not queried again.
        if (data.photoId == -1 || data.photoId != -1000) {
            loadPhotoInfo(data);
        }
        // Any id of zero or below after the lookup counts as no photo; for example, a contact
        // whose lookup left photoId at -1 is stamped -1000 here.
        if (data.photoId <= 0) {
            data.photoId = -1000L;  // signal we don't have photo
            return null;
        }

        try {
            Uri uri;
            // A high-res id is a photo file id and is addressed directly; otherwise the contact's
            // own display photo path is built from contactId.
            if (data.photoType == BaseImageContact.PhotoType.HIGH_RES) {
                uri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, data.photoId);
            } else {
                uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, data.contactId);
                uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            }

            fd = ContactsPlusBaseApplication
                    .getInstance().getContentResolver()
                    .openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                // A missing descriptor is turned into FileNotFoundException so it takes the same
                // data-table fallback as a missing file.
                throw new FileNotFoundException();
            }
            FileDescriptor fileDescriptor = fd.getFileDescriptor();

            if (fileDescriptor == null) {
                // A descriptor without an underlying file gives null directly, without trying the
                // fallback.
                return null;
            }
            bitmap = ImageLoader.decodeFileDescriptorSampled(fileDescriptor, size, size, imageCache);
            // The decoded bitmap is always passed through cropBitmap before it is returned.
            return LayoutUtils.cropBitmap(bitmap);
        } catch (FileNotFoundException e) {
            // fall back to the thumbnail blob stored in the data table
            if (data.photoId > 0) {
                Cursor cursor = null;
                try {
                    // For high-res the photo row is matched on its file-id column; for a thumbnail
                    // the photo id is the data row's own _id.
                    cursor = Query.query(context.getContentResolver(), ContactsContract.Data.CONTENT_URI, photoDataColumns,
                            "mimetype =? AND " + (data.photoType == BaseImageContact.PhotoType.HIGH_RES ? ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID : "_id") + " = ?", new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, String.valueOf(data.photoId)}, null);//NON-NLS
                    // Only the first matching row is used; a row with a null blob yields no
                    // picture.
                    if (cursor != null && cursor.moveToNext()) {
                        byte[] output = cursor.getBlob(0);
                        if (output == null) {
                            return null;
                        }
                        bitmap = ImageLoader.decodeByteArraySampled(output, size, size, imageCache);
                        return LayoutUtils.cropBitmap(bitmap);
                    }

                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        } finally {
            // The asset descriptor is closed on every path, and failures while closing are
            // ignored.
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after a missing file whose fallback query found no row, so the result here
        // is null.
        return bitmap;
    }

    /**
     * Makes one square placeholder per colour in the themed palette, sized from the grid picture
     * setting and cropped when round pictures are enabled.
     */
    public void initPlaceholders(Context context) {
        final TypedArray array = getMissingPicColors(context);
        Bitmap[] defBms = new Bitmap[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not readable as a colour become white.
            int color = array.getColor(i, Color.WHITE);
            int size = Settings.getGridPicSize().getPixelSize();
            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bm.eraseColor(color);
            if (Settings.isRoundContactPics()) {
                bm = LayoutUtils.cropBitmap(bm);
            }
            defBms[i] = bm;
        }
        setDefaultBitmaps(defBms);
        // The typed array is recycled only after all colours are read, because recycled arrays
        // cannot be read again.
        array.recycle();
        missingTextColor = BaseThemeUtils.getAttrColor(context, R.attr.missingPicTextColor);
    }

    protected TypedArray getMissingPicColors(Context context) {
        // Uses the palette named by the current theme's attribute, or the white palette if the
        // theme does not define one.
        int resourceId = BaseThemeUtils.resolveAttributeId(context, R.attr.missing_pic_colors, R.array.white_missing_pic_colors);
        return context.getResources().obtainTypedArray(resourceId);
    }

    /**
     * Sets photoId and photoType on the contact from the contacts table, logging failures instead
     * of throwing. A nonzero photo file id wins as HIGH_RES. Otherwise a second query reads the
     * plain photo id and the type stays THUMBNAIL; for example, file id 0 with photo id 42 gives
     * photoId 42 and THUMBNAIL.
     */
    private void loadPhotoInfo(GridContact data) {
        Cursor photoCur = null;
        try {
            // The type is reset first, so a failed or empty lookup never leaves a stale HIGH_RES
            // from an earlier run.
            data.photoType = BaseImageContact.PhotoType.THUMBNAIL;
            photoCur = Query.query(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, data.contactId), photoFileIdColumns,
                    null, null, null);

            if (photoCur != null && photoCur.moveToFirst()) {
                if (photoCur.getLong(0) != 0) {
                    data.photoId = photoCur.getLong(0);
                    data.photoType = BaseImageContact.PhotoType.HIGH_RES;
                } else {
                    // The first cursor is closed before the variable is reused, so the finally
                    // block only needs to close the second one.
                    photoCur.close();
                    photoCur = Query.query(context.getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, data.contactId),
                            photoIdColumns, null, null, null);
                    // If the second query returns no cursor, photoId keeps its previous value.
                    if (photoCur == null) return;
                    if (photoCur.moveToFirst()) {
                        data.photoId = photoCur.getLong(0);
                    }
                }
            } else {
                LogUtils.silentLog("can't query photo for " + data + ", photoCur=" + photoCur);
            }
        } catch (Exception e) {
            LogUtils.silentLog("Error while querying photo for " + data, e);
        } finally {
            if (photoCur != null)
                photoCur.close();
        }
    }

}
