package com.rallanix.nanu.ui.Contacts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallanix.nanu.ImageViewRounded;
import com.rallanix.nanu.R;
import com.rallanix.nanu.utils.Utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shows a contact's photo, name and one phone number. It uses two loaders on the same
 * LoaderManager: one reads the contact row, the other scans phone numbers.
 */
public class ContactDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    public static final String EXTRA_CONTACT_URI =
            "com.rallanix.nanu.ui.Contacts.EXTRA_CONTACT_URI";

    private static final String TAG = "ContactDetailFragment";
    public static String contact = "";
    private static String SENT = "SMS_SENT";

    private Uri mContactUri;
    private Menu menu;
    private MenuItem mEditContactMenuItem;
    private ImageViewRounded mImageView;
    private TextView mContactName;
    private TextView mContactNumber;


    private TextView txtContactName;
    private TextView txtContactNumber;
    private TextView txtContactWorkNumber;
    private LinearLayout layoutWorkNumber;
    private LinearLayout layoutWorkNumberTitle;
    static final int EDIT_CONTACT_REQUEST = 1;


    private String fontPathLight = "fonts/HelveticaNeueLTStd-Lt.otf";
    private static String name = "";
    private Typeface tfLight;


    /**
     * Static, so the value is shared by all instances and kept across fragment recreation. The
     * phone-number match reads whatever name the latest detail load stored here.
     */
    private static String contactName;

    public static ContactDetailFragment newInstance(Uri contactUri)
    {
        final ContactDetailFragment fragment = new ContactDetailFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ContactDetailFragment.EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);
        return fragment;
    }


    public void setContact(Uri contactLookupUri)
    {
        // On Honeycomb and above the lookup URI is used directly. On older versions it is first
        // resolved to a contact URI with lookupContact.
        if (Utils.hasHoneycomb())
        {
            mContactUri = contactLookupUri;
        }
        else
        {
            mContactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), contactLookupUri);
        }
        // A non-null URI loads the photo and restarts both loaders. restartLoader discards any
        // cursor from a previous contact, where initLoader would reuse it.
        if (contactLookupUri != null)
        {
            mImageView.setImageResource(R.drawable.contact_blank_photo);
            // The photo size is the larger screen side. For example, a 1080x1920 display gives 1920,
            // so one decoded image fits either orientation.
            Bitmap photo = loadContactPhoto(mContactUri, getLargestScreenDimension());
            if (photo != null) mImageView.setImageBitmap(photo);

            mImageView.setVisibility(View.VISIBLE);

            if (mEditContactMenuItem != null)
            {
                mEditContactMenuItem.setVisible(true);

            }
            contactName = null;
            getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactPhoneNumberQuery.QUERY_ID, null, this);
        }
        else
        {
            // If contactLookupUri is null hide the photo and the edit menu item
            mImageView.setVisibility(View.GONE);
            if (mEditContactMenuItem != null)
            {
                mEditContactMenuItem.setVisible(false);
            }


        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        tfLight = Typeface.createFromAsset(getActivity().getAssets(), fontPathLight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View detailView = inflater.inflate(R.layout.contact_detail_fragment, container, false);
        mImageView = (ImageViewRounded) detailView.findViewById(R.id.contact_image);
        mContactName = (TextView) detailView.findViewById(R.id.contactName);
        mContactNumber = (TextView) detailView.findViewById(R.id.phoneNumber);

        return detailView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // On first creation the URI comes from the arguments, which may be absent. On restore it
        // comes from the state saved in onSaveInstanceState.
        if (savedInstanceState == null)
        {
            // If this is the first time the fragment has been created, set the contact details to the
            // details of the contact passed in as an argument.
            setContact(getArguments() != null ? (Uri) getArguments().getParcelable(ContactDetailFragment.EXTRA_CONTACT_URI) : null);
        }
        else
        {
            // When restoring the fragment, set the current contacts details to the details of the contact
            // that is currently being displayed
            setContact((Uri) savedInstanceState.getParcelable(ContactDetailFragment.EXTRA_CONTACT_URI));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ContactDetailFragment.EXTRA_CONTACT_URI, mContactUri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_edit:

                final Intent intent = new Intent(Intent.ACTION_EDIT, mContactUri);
                // Asks the contacts editor to finish after saving, so control returns here instead
                // of staying in the editor.
                intent.putExtra("finishActivityOnSaveCompleted", true);
                startActivity(intent);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contacts_menu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        switch (loaderId)
        {
            // Returns a new CursorLoader for querying the selected contact. No arguments are used for the
            // selection clause. See the ContactDetailQuery interface.
            case ContactDetailQuery.QUERY_ID:
                return new CursorLoader(getActivity(),
                        mContactUri,
                        ContactDetailQuery.PROJECTION,
                        null,
                        null,
                        null);

            case ContactPhoneNumberQuery.QUERY_ID:
                // No selection is given, so every phone row is returned; onLoadFinished filters
                // them by display name.
                Uri contactUri = Phone.CONTENT_URI;
                // Specify the columns to return.
                String[] projection = {
                        Contacts.DISPLAY_NAME,
                        Phone.NUMBER,
                };
                return new CursorLoader(getActivity(), contactUri, projection, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Results are ignored while no contact is set.
        if (mContactUri != null)
        {
            switch (loader.getId())
            {
                case ContactPhoneNumberQuery.QUERY_ID:
                    int indexName = data.getColumnIndex(Contacts.DISPLAY_NAME);
                    // PROJECTION[0] is Phone.NUMBER, which the loader's own projection also
                    // requests. Both lists must keep that column.
                    int indexNumber = data.getColumnIndex(ContactPhoneNumberQuery.PROJECTION[0]);
                    String contact = "";
                    String number = "";
                    // Find the first phone number whose display name matches the loaded contact
                    if (data.moveToFirst())
                    {
                        do
                        {
                            contact = data.getString(indexName);
                            // The match is by display name against contactName, which the detail
                            // query sets. Only the first matching row is shown.
                            if (contact.equals(contactName))
                            {
                                number = data.getString(indexNumber);
                                mContactNumber.setText(number);
                                mContactNumber.setTypeface(tfLight);
                                break;
                            }

                        }
                        while (data.moveToNext());
                    }
                    break;
                case ContactDetailQuery.QUERY_ID:
                    if (data.moveToFirst())
                    {
                        // DISPLAY_NAME and DISPLAY_NAME_PRIMARY share the same column name, so
                        // this lookup works with either projection.
                        final int columnIndex = data.getColumnIndex(Contacts.DISPLAY_NAME);
                        contactName = data.getString(columnIndex);
                        mContactName.setText(contactName);
                        mContactName.setTypeface(tfLight);
                        getActivity().setTitle(contactName);
                        getLoaderManager().restartLoader(ContactPhoneNumberQuery.QUERY_ID, null, this);

                    }

                    break;
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
    }


    /**
     * Get the largest dimension of the display. It is used as the image size for the contact
     * photo returned by {@link #loadContactPhoto(android.net.Uri, int)}.
     *
     * @return The largest dimension of the display
     */
    private int getLargestScreenDimension()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Returns the larger side, for example 1920 for a 1080x1920 display.
        return height > width ? height : width;
    }



    /**
     * This interface defines constants for the Cursor and CursorLoader, based on constants defined in
     * the {@link Contacts} class.
     */
    public interface ContactDetailQuery
    {
        // A unique query ID to distinguish the loader from any other loaders
        int QUERY_ID = 1;

        // An identifier for the loader
        int ID = 0;

        // An projection for the Cursor loader query
        @SuppressLint("InlinedApi")
        static final String[] PROJECTION =
                {
                        Contacts._ID,
                        Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME
                };

        // A int value for the DISPLAY_NAME column in the cursor
        final static int DISPLAY_NAME = 1;
    }

    /**
     * Load the contact photo and return it as a Bitmap, decoded down to the given size.
     * The full-size display photo is tried first on ICS and above, then the regular photo.
     *
     * @param targetSize Image size value of mImageView used to scale the image while
     *                   maintaining an aspect ratio.
     * @return A scaled contact photo, or null if none could be loaded.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap loadContactPhoto(Uri contactUri, int targetSize)
    {

        // Returns null once the fragment is detached, since getActivity() is then null.
        if (!isAdded() || getActivity() == null)
            return null;
        ContentResolver contentResolver = getActivity().getContentResolver();

        AssetFileDescriptor afd = null;

        // On Android 4.0 and above, try to open a file descriptor containing the full-sized
        // contact photo and decode it down to the target size.
        if (Utils.hasICS())
        {
            try
            {
                // The full-size display photo exists only on ICS and above; this is why the method
                // targets that API.
                Uri photoUri = Uri.withAppendedPath(contactUri,
                        Contacts.Photo.DISPLAY_PHOTO);
                afd = contentResolver.openAssetFileDescriptor(photoUri, "r");
                // The photo is decoded to fit targetSize on both sides while keeping its aspect
                // ratio.
                if (afd != null)
                    return decodeSampledBitmapFromDescriptor(
                            afd.getFileDescriptor(), targetSize, targetSize);
            }
            catch (FileNotFoundException e)
            {
                Log.d(TAG, "Contact photo not found for contact " + contactUri.toString() + ": " + e.toString());
            }
            finally
            {
                // The descriptor is closed even after a successful return, because it is needed
                // only while decoding.
                if (afd != null)
                {
                    try
                    {
                        afd.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }

        try
        {
            // Fall back to the regular contact photo
            Uri photoUri = Uri.withAppendedPath(contactUri,
                    Contacts.Photo.CONTENT_DIRECTORY);
            // afd is reused here; the earlier descriptor was already closed in the first finally
            // block.
            afd = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");
            if (afd != null)
                return decodeSampledBitmapFromDescriptor(
                        afd.getFileDescriptor(), targetSize, targetSize);

        }
        catch (FileNotFoundException e)
        {

        }
        finally
        {
            if (afd != null)
            {
                try
                {
                    afd.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        // Reached when neither the display photo nor the regular photo could be opened.
        return null;

    }

    /**
     * Decodes the picture behind fd at the largest power-of-two scale down that keeps it at least
     * reqWidth x reqHeight.
     */
    private static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        int sample = 1;
        while (options.outHeight / (sample * 2) >= reqHeight && options.outWidth / (sample * 2) >= reqWidth)
        {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * QUERY_ID must differ from ContactDetailQuery.QUERY_ID, because both loaders share the
     * fragment's LoaderManager.
     */
    public interface ContactPhoneNumberQuery
    {
        // A unique query ID to distinguish the loader from any other loaders
        int QUERY_ID = 2;

        String[] PROJECTION =
                {
                        Phone.NUMBER,

                };

    }


}
