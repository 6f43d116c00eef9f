/*
 * Tests BaseContactsImageLoader. It puts a display photo into an ImageView when one exists
 * (HIGH_RES), otherwise the thumbnail (THUMBNAIL), shaped round or square according to the
 * contact_pics_shape preference. With no photo or no READ_CONTACTS permission, it shows a coloured
 * placeholder with light initials. setUp grants permissions, registers the contacts provider and
 * makes AsyncTask work run inline. contact adds a raw contact, and shown calls setContactImage,
 * idles the main looper so delivery to the view runs, and returns the bitmap the view shows.
 */
package com.alviza.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.alviza.android.board.GridContact;
import com.alviza.android.host.ContactsProvider;
import com.alviza.android.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseContactsImageLoaderTest {
    private Application app;
    private BaseContactsImageLoader loader;
    private ImageView view;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // The photo's load runs at once instead of on the pool's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Placeholders take their colours from the theme of the screen that shows them.
        loader = new BaseContactsImageLoader(new ContextThemeWrapper(app, R.style.Theme_White), 160);
        view = new ImageView(app);
    }

    /**
     * Encodes a solid-colour square as PNG bytes, so the colour alone later tells which image the
     * loader chose.
     */
    private static byte[] png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Adds a contact, with a thumbnail and a display photo when given, as the board would hold it. */
    private GridContact contact(String name, byte[] thumbnail, byte[] displayPhoto) throws Exception {
        long raw = ContactsProvider.addContact(app.getContentResolver(), "com.google", "me", name,
                Collections.<String>emptyList(), Collections.<String>emptyList());
        if (thumbnail != null) {
            ContactsProvider.addPhoto(app, raw, thumbnail, displayPhoto);
        }
        // Each raw contact added here makes its own contact, of the same id.
        return new GridContact(raw, "0r" + raw, name);
    }

    private Bitmap shown(GridContact contact) {
        loader.setContactImage(contact, view);
        shadowOf(Looper.getMainLooper()).idle();
        // The cast relies on the loader always setting a BitmapDrawable, whether that is a photo
        // or a placeholder.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void putsTheContactsPhotoRoundIntoTheView() throws Exception {
        // The thumbnail is green and the display photo red, so red in the result proves the
        // display photo won.
        GridContact anna = contact("Anna Smith", png(Color.GREEN, 96), png(Color.RED, 400));

        Bitmap photo = shown(anna);
        assertEquals(BaseImageContact.PhotoType.HIGH_RES, anna.photoType);
        assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
        // A corner pixel that is transparent shows the image was clipped round by default.
        assertEquals(0, Color.alpha(photo.getPixel(1, 1)));
    }

    @Test
    public void thumbnailsServeContactsWithoutADisplayPhotoCroppedSquarePerTheSetting() throws Exception {
        // commit writes synchronously, so the loader reads the square shape on its first load.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("contact_pics_shape", "square").commit();
        GridContact bob = contact("Bob Jones", png(Color.GREEN, 96), null);

        Bitmap photo = shown(bob);
        assertEquals(BaseImageContact.PhotoType.THUMBNAIL, bob.photoType);
        // A green pixel at the left edge shows the square crop kept the thumbnail's pixels out to
        // its border.
        assertEquals(Color.GREEN, photo.getPixel(1, photo.getHeight() / 2));
    }

    @Test
    public void contactsWithoutAPhotoOrPermissionKeepAColouredPlaceholderWithInitials() throws Exception {
        // The placeholder colour is picked by contact id modulo the array length; for example, id
        // 7 with 5 colours uses index 2.
        int[] colors = app.getResources().getIntArray(R.array.white_missing_pic_colors);
        GridContact anna = contact("Anna Smith", null, null);
        GridContact bob = contact("Bob Jones", png(Color.GREEN, 96), null);
        // The permission is denied only after both contacts exist, so one contact with a stored
        // photo still gets a placeholder.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);

        for (GridContact c : new GridContact[] { anna, bob }) {
            Bitmap placeholder = shown(c);
            int size = placeholder.getWidth();
            // Sampled at a tenth of the width and mid height, to the side of the centred initials.
            assertEquals(colors[(int) (c.contactId % colors.length)], placeholder.getPixel(size / 10, size / 2));
            boolean initials = false;
            for (int x = 0; x < size; x++) {
                int pixel = placeholder.getPixel(x, size / 2);
                // Scans the middle row for any near-white pixel, with every channel above 200, as
                // the sign that initials were drawn.
                initials |= Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200;
            }
            assertTrue(initials);
        }
    }
}
