package com.elvotia.catalogair.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.ContactListActivity;
import com.elvotia.catalogair.OrderActivity;
import com.elvotia.catalogair.PagerFragment;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.ContactDAO;
import com.elvotia.catalogair.helpers.CurrencyHelper;
import com.elvotia.catalogair.helpers.ElvotiaServerHelper;
import com.elvotia.catalogair.helpers.FileUtils;
import com.elvotia.catalogair.helpers.KeyboardHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.helpers.UTCDate;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.Contact;
import com.elvotia.catalogair.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.TextUtils;

/**
 * Last step in the order creation.
 */
@SuppressLint("InflateParams")
public class OrderConfirmFragment extends Fragment implements PagerFragment {

	/**
	 * Catalogue Air contact picker.
	 */
	private static final int CATALOGAIR_CONTACT_REQUEST_CODE = 1001;
	
	
	/**
	 * Android contact picker request code.
	 */
	private static final int ANDROID_CONTACT_REQUEST_CODE = 1002;

	
	/**
	 * Log tag.
	 */
	private final static String TAG = "OrderConfirmFragment";
	
	/**
	 * Paint color (black).
	 */
	private final static int PAINT_COLOR = 0xFF000000;
	
	/**
	 * Quotation / order switch.
	 */
	private Switch orderSwitch = null;
	
	/**
	 * Quotation or order number title, depending the status of the orderSwitch button.
	 */
	private TextView orderNumberTitle = null;
	
	/**
	 * Quotation or order number field.
	 */
	private EditText orderNumber = null;
	
	/**
	 * Name of the recipient.
	 */
	private EditText name = null;
	
	/**
	 * Customer's company.
	 */
	private EditText company = null;
	
	/**
	 * Email of the recipient.
	 */
	private EditText email = null;
	
	/**
	 * Address of the recipient.
	 */
	private EditText address = null;
	
	/**
	 * User comment.
	 */
	private EditText comments = null;

	/**
	 * Canvas container.
	 */
	private ViewGroup signatureContainer = null;
	
	/**
	 * Signature layout.
	 */
	private ViewGroup signatureLayout = null;
	
	/**
	 * Terms of sale layout.
	 */
	private ViewGroup tosLayout = null;
	
	/**
	 * Delivery date layout container.
	 */
	private ViewGroup deliveryDateLayout = null;
	
	/**
	 * Date picker.
	 */
	private DatePicker datePicker = null;
	
	/**
	 * Spinner that displays each terms of sales documents.
	 */
	private Spinner tosSpinner = null;
	
	/**
	 * Open the selected terms of sale document.
	 */
	private ImageButton openTOS = null;
	
	/**
	 * Accept the terms of sale button.
	 */
	private CheckBox acceptTOS = null;
	
	/**
	 * Adapter used to handle the spinner data.
	 */
	private ArrayAdapter<String> adapter = null;
	
	/**
	 * Signature Paint.
	 */
	private Paint paint = null;
	
	/**
	 * Clear the current signature.
	 */
	private ImageView clearSignature = null;

	/**
	 * Signature canvas.
	 */
	private SignCanvas signatureView = null;
	
	/**
	 * Name of the order signature.
	 */
	private String signatureFileName = null;
	
	/**
	 * Command currently created.
	 */
	private Command command = null;
	
	/**
	 * ElvotiaServerHelper instance.
	 */
	private ElvotiaServerHelper elvotiaServerHelper = null;
	
	
	public static OrderConfirmFragment newInstance() {
		return new OrderConfirmFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_cart_confirm_fragment, container, false);
		
		// retrieve fields and set the default order number.
		orderNumberTitle = view.findViewById(R.id.orderNumberTitle);
		orderNumber = view.findViewById(R.id.orderNumber);
		updateDefaultOrderNumber(false);
		
		// retrieve the remaining fields.
		name = view.findViewById(R.id.name);
		company = view.findViewById(R.id.company);
		email = view.findViewById(R.id.email);
		address = view.findViewById(R.id.address);
		comments = view.findViewById(R.id.comments);
		signatureContainer = view.findViewById(R.id.signatureContainer);
		signatureLayout = view.findViewById(R.id.signatureLayout);
		tosLayout = view.findViewById(R.id.tosLayout);
		deliveryDateLayout = view.findViewById(R.id.deliveryDateLayout);
		datePicker = view.findViewById(R.id.deliveryDate);
		initDatePickerDate();
		
		acceptTOS = view.findViewById(R.id.acceptTOS);
		// The listener reads command, which is only set in onActivityCreated. Toggling the box
		// before then would throw.
		acceptTOS.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The file path is built from the spinner's current item. Because choosing another
				// item clears the box, the stored path always matches the file that was accepted.
				if (isChecked) {
					String path = SettingsHelper.getTOSFolder() + File.separator + tosSpinner.getSelectedItem();
					command.setTosFilePath(path);
				} else {
					command.setTosFilePath(null);
				}
			}
		});
		
		tosSpinner = view.findViewById(R.id.tosSpinner);
		tosSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// reset the check box status
				acceptTOS.setChecked(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		openTOS = view.findViewById(R.id.openTOS);
		openTOS.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String file = (String) tosSpinner.getSelectedItem();
				String uri = "file://" + SettingsHelper.getTOSFolder() + File.separator + file;
				
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(uri), FileUtils.getFileMimeType(file));
				
				getActivity().startActivity(intent);
			}
		});
		// The layout checks the switch (order) at start, so isQuotation is false here, matching
		// updateDefaultOrderNumber(false) above and saveModifications.
		updateTOSLayoutDisplay(false);
		updateDeliveryDateLayoutDisplay(false);

		// server helper instance
		elvotiaServerHelper = ElvotiaServerHelper.getInstance();
		
		// signature canvas
		initializeSignatureView();
		
		// paint info  
		paint = new Paint(); 
		paint.setAntiAlias(true); 
		paint.setDither(true); 
		paint.setColor(PAINT_COLOR); 
		paint.setStyle(Paint.Style.STROKE); 
		paint.setStrokeJoin(Paint.Join.ROUND); 
		paint.setStrokeCap(Paint.Cap.ROUND);	
		paint.setStrokeWidth(8);
		
		// clear signature button
		clearSignature = view.findViewById(R.id.clearSignature);
		clearSignature.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initializeSignatureView();
			}
		});
		
		// switch between quotation and order
		orderSwitch = view.findViewById(R.id.orderSwitch);
		orderSwitch.setTextOff(getActivity().getString(R.string.quotation));
		orderSwitch.setTextOn(getActivity().getString(R.string.order));
		orderSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means order and unchecked means quotation. Every mode-dependent view is
				// refreshed together so they stay consistent.
				final boolean isQuotation = !isChecked;
				updateQuotationNumberTitle(isQuotation);
				// This overwrites any order number the user typed with the next default ID for the
				// new mode.
				updateDefaultOrderNumber(isQuotation);
				updateTOSLayoutDisplay(isQuotation);
				updateDeliveryDateLayoutDisplay(isQuotation);
				
				// ensure to hide the signature if necessary
				signatureLayout.setVisibility(isQuotation ? View.GONE : View.VISIBLE);
			}
		});
		
		return view;
	}
	
	/**
	 * Initialize the date picker to the current system date plus 3 days.
	 */
	private void initDatePickerDate() {
		if (datePicker != null) {
			Calendar c = Calendar.getInstance();
			
			// add 3 days
			c.add(Calendar.DAY_OF_YEAR, 3);
			// Adding 3 days before reading the fields handles rollover to the next month and year,
			// for example Dec 30 becomes Jan 2 of the next year. Calendar months are 0-based, as
			// DatePicker expects.
			datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		}
	}
	
	/**
	 * Show / hide the delivery date layout.
	 * @param isQuotation
	 */
	protected void updateDeliveryDateLayoutDisplay(boolean isQuotation) {
		deliveryDateLayout.setVisibility(isQuotation ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Show / hide the terms of sales display layout, depending on if Catalogue Air can display it.
	 * @param isQuotation
	 */
	protected void updateTOSLayoutDisplay(boolean isQuotation) {
		// display only on order
		final boolean display = !isQuotation && (CatalogAirApplication.getInstance().hasTos());
		
		// update the spinner content
		if (display) {
			// list the terms of sale file names
			final List<File> files = CatalogAirApplication.getInstance().getTosFiles();
			final List<String> filesPath = new ArrayList<>(files.size());
			for (File file : files) {
				filesPath.add(file.getName());
			}
			
			// The adapter is rebuilt on every switch to order mode. Setting it can fire
			// onItemSelected, which clears the checkbox again.
			adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, filesPath);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tosSpinner.setAdapter(adapter);
		} else {
			// reset the check box
			acceptTOS.setChecked(false);
		}
		
		// update the view display
		tosLayout.setVisibility(display ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Set the default order number in order text field.
	 */
	protected void updateDefaultOrderNumber(boolean isQuotation) {
		orderNumber.setText(isQuotation ? SettingsHelper.getNextQuotationId() : SettingsHelper.getNextOrderId());
	} 

	/**
	 * Change the quotation title if necessary. 
	 */
	protected void updateQuotationNumberTitle(boolean isQuotation) {
		orderNumberTitle.setText(isQuotation ? getActivity().getString(R.string.quotationNumber) : getActivity().getString(R.string.orderNumber));
	}
	
	/**
	 * Initialize signature view.
	 */
	private void initializeSignatureView() {
		// if existing signature, delete old signature canvas
		if (! TextUtils.isEmpty(signatureFileName)) {
			FileUtils.deleteFile(signatureFileName);
			signatureContainer.removeAllViews();
		}
		
		// signature image name
		signatureFileName = elvotiaServerHelper.getPathImages() + File.separator + System.currentTimeMillis() + ".jpg";
		
		// recreate empty signature canvas
		signatureView = new SignCanvas(getActivity());
		// This must run after signatureContainer and elvotiaServerHelper are assigned in
		// onCreateView, or it throws a NullPointerException.
		signatureContainer.addView(signatureView);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		command = ((OrderActivity) getActivity()).getCommand();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		KeyboardHelper.hideKeyboard(getActivity());
	}
	
	@Override
	public void onDestroy() {
		freeResources();
		
		super.onDestroy();
	}
	
	/**
	 * Free all used resources.
	 */
	private void freeResources() {
		// not used yet
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		getActivity().getMenuInflater().inflate(R.menu.order_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled picker leaves the form as it is; a chosen contact overwrites all five fields.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		String tempName = "";
		String tempCompany = "";
		String tempEmail = "";
		String tempAddress = "";
		String tempComment = "";
		
		switch (requestCode) {
		case CATALOGAIR_CONTACT_REQUEST_CODE:
			
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				Long contactId = extras.getLong(ContactListActivity.CONTACT_ID, -1L);
				
				// -1 is the default used when the extra is missing.
				if (contactId != -1) {
					Contact contact = ContactDAO.getInstance().getById(contactId);
					
					if (contact != null) {
						tempName = contact.getFirstName() + " " + contact.getLastName();
						tempCompany = contact.getCompany();
						tempEmail = contact.getEmail();
						tempAddress = contact.getAddress();
						// The phone number goes into the comments field, since there is no phone
						// field.
						tempComment = contact.getPhoneNumber();
					}
				}
			}
			
			break;

		case ANDROID_CONTACT_REQUEST_CODE:
			
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = intent.getData();
				Cursor c =  null;
				// use deprecated function, the cursor is managed by the activity
				c = getActivity().managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					// phone number
					String hasPhone = c.getString(c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER ));
					// HAS_PHONE_NUMBER is stored as a string, so "1" means at least one number
					// exists.
					if (hasPhone  != null && hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = null;
						try {
							phones = getActivity().getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
							// Only the first matching row is used for phone, address, email and
							// company.
							if (phones != null && phones.moveToFirst()) {
								tempComment = phones.getString(phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ));
							}
						} finally {
							if (phones != null) {
								phones.close();
							}
						}
					}
					
					// name
					tempName = c.getString(c.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ));
					
					// address
					Cursor addresses = null;
					try {
						addresses = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
							StructuredPostal.STREET, 
							StructuredPostal.CITY,
							StructuredPostal.POSTCODE,
							StructuredPostal.FORMATTED_ADDRESS}, ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[] {
							String.valueOf(id), StructuredPostal.CONTENT_ITEM_TYPE }, null);
						
						if (addresses != null && addresses.moveToFirst()) {
							tempAddress = StringUtils.safe(addresses.getString(addresses.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS)));
						}
					} finally {
						if (addresses != null) {
							addresses.close();
						}
					}
					
					// email
					Cursor emails = null;
					try {
						emails = getActivity().getContentResolver().query(  Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] {id}, null);
						if (emails != null && emails.moveToFirst()) {
							tempEmail = StringUtils.safe(emails.getString(emails.getColumnIndex(Email.DATA)));
						}
					} finally {
						if (emails != null) {
							emails.close();
						}
					}
					
					// Get Organization details
    	            Cursor organizations = null;
					try {
						final String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                        String[] orgWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                        organizations = getActivity().getContentResolver().query( ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
                        if (organizations != null && organizations.moveToFirst()) {
                            tempCompany = StringUtils.safe(organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
                        }
    	            } finally {
    	            	if (organizations != null) {
    	            		organizations.close();
    	            	}
    	            }
				}
			}
			
			break;
		}
		
		// The five fields are assigned together after the switch so a partial lookup still leaves
		// a consistent form.
		name.setText(tempName);
		company.setText(tempCompany);
		email.setText(tempEmail);
		address.setText(tempAddress);
		comments.setText(tempComment);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		
		switch (item.getItemId()) {
		case R.id.catalogAirContact:
			intent = new Intent(getActivity(), ContactListActivity.class);
			intent.putExtra(ContactListActivity.SELECT_MODE, true);
			// Started on the activity, so the result reaches this fragment only if the activity
			// passes it on.
			getActivity().startActivityForResult(intent, CATALOGAIR_CONTACT_REQUEST_CODE);
			
			return true;
			
		case R.id.androidContact:
			intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			getActivity().startActivityForResult(intent, ANDROID_CONTACT_REQUEST_CODE);
			
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void saveModifications() {
		// check current status (quotation or order)
		boolean isQuotation = !orderSwitch.isChecked();
		
		// save the signature if necessary and store the signature image path
		boolean signatureNeeded = ! isQuotation;
		if (signatureNeeded) {
			// The cache bitmap is recycled after writing, and caching is turned off, so a later
			// save builds a fresh cache. A second save without redrawing relies on the cache being
			// rebuilt.
			final Bitmap bitmap = signatureView.getBitmap();
			if (bitmap != null) {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(new File(signatureFileName));
					// JPEG quality is 75 out of 100. The file goes to signatureFileName, which
					// initializeSignatureView chose when the canvas was created.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
					signatureView.setDrawingCacheEnabled(false);
					bitmap.recycle();
				} catch (IOException e) {
					Log.e(TAG, "Failed to save the signature", e);
					Crashlytics.logException(e);
				} finally {
					IOUtils.closeQuietly(out);
				}
			}
		}
		
		// save the remaining command fields
		command.setCompany(company.getText().toString());
		// Creation date and last update are both taken from the same timestamp at save time.
		command.setDate(System.currentTimeMillis());
		command.setLastUpdateDate(new UTCDate(command.getDate()).toStringTZ());
		command.setOrderId(orderNumber.getText().toString());
		command.setQuotation(isQuotation);
		// The signature file name is stored even for quotations or when saving failed, so the file
		// it names may not exist.
		command.setSignatureFileName(signatureFileName);
		// The currency is read at save time, not when the order was started.
		command.setCurrency(CurrencyHelper.getCurrency());
		command.setName(name.getText().toString());
		command.setEmail(email.getText().toString());
		command.setAddress(address.getText().toString());
		command.setComment(comments.getText().toString());
		if (datePicker != null) {
			Calendar cal = Calendar.getInstance();
			// Only the date part is set. Hour, minute and second keep the current time of day, so
			// the stored millis vary between saves of the same date. The delivery date is stored
			// even for quotations, where the picker is hidden.
			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			command.setDeliveryDate(cal.getTime().getTime());
		}
	}

	@Override
	public void updateDisplay() { }
	
	/**
	 * Signature view.
	 */
	@SuppressLint("NewApi")
	private class SignCanvas extends View{ 
	
		/**
		 * Background color.
		 */
		private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
		
		/**
		 * Distance allowed before the pen moves.
		 */
		private static final float TOUCH_TOLERANCE = 4;
		
		/**
		 * Background bitmap.
		 */
		private Bitmap bitmap;
		
		/**
		 * Drawing tool.
		 */
		private Canvas canvas = null;
		
		/**
		 * Path currently drawn.
		 */
		private final Path path;
		
		/**
		 * Current path current x position.
		 */
		private float mX;
		
		/**
		 * Current path current y position.
		 */
		private float mY;
		
		/**
		 * Bitmap paint.
		 */
		private final Paint paint;
		
		/**
		 * Display an initial background bitmap.
		 */
		private boolean hasBitmapBackground = false;
		
		@SuppressWarnings("deprecation")
		public SignCanvas(Context c) { 
			super(c);
			
			// background image container
			try {
				// The constructor runs after signatureFileName has been set to a new timestamped
				// path, so normally no file exists there yet, decodeFile returns null, and the
				// canvas starts empty.
				bitmap = BitmapFactory.decodeFile(signatureFileName); 
				if (bitmap != null) {
					hasBitmapBackground = true;
					canvas = new Canvas(bitmap);
				}
			} catch (Exception e) { }
			
			// create an empty canvas when there is no background bitmap
			if (canvas == null) {
				// A Canvas with no bitmap still accepts the drawPath in touch_up, but nothing is
				// kept. Visible strokes come only from the path drawn in onDraw.
				canvas = new Canvas();
			}
			
			// create path and paint
			path = new Path(); 
			paint = new Paint(Paint.DITHER_FLAG); 
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) { 
			super.onSizeChanged(w, h, oldw, oldh); 
		} 

		/**
		 * Get the current view signature (bitmap inside).
		 * @return current view bitmap inside, <code>null</code> if no valid bitmap found.
		 */
		public Bitmap getBitmap() { 
			// The returned bitmap is the view's drawing cache, so it holds the white background
			// plus the strokes as they appear on screen. It may be null if the view has no size
			// yet.
			setDrawingCacheEnabled(true);
			return getDrawingCache();
		}

		@Override
		protected void onDraw(Canvas canvas) { 
			// background
			canvas.drawColor(BACKGROUND_COLOR);
			
			// draw input bitmap if defined
			if (hasBitmapBackground) {
				// The bitmap is drawn only when it was decoded in the constructor. After clear(),
				// it is hidden even though the bitmap still exists.
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}

			// path
			canvas.drawPath(path, OrderConfirmFragment.this.paint); 
		} 

		/**
		 * Clear the current bitmap content
		 */
		@SuppressLint("CanvasSize")
		public void clear() {
			path.reset();
			// CLEAR mode wipes the backing bitmap to transparent, and onDraw repaints white
			// underneath it. This method is not what the clear button uses, since that button
			// rebuilds the whole view.
			canvas.drawColor(BACKGROUND_COLOR, PorterDuff.Mode.CLEAR);
			hasBitmapBackground = false;
			invalidate();
		}
		
		/**
		 * Function called when the user touches the view to start a new path.
		 * @param x X position
		 * @param y Y position
		 */
		private void touch_start(float x, float y) { 
			path.moveTo(x, y); 
			mX = x; 
			mY = y; 
		} 
		
		/**
		 * Function called when the user moves the finger on the view, extends the path.
		 * @param x X position
		 * @param y Y position
		 */
		private void touch_move(float x, float y) { 
			float dx = Math.abs(x - mX); 
			float dy = Math.abs(y - mY); 
			
			// Moves shorter than 4 pixels on both axes are dropped. A move from (0,0) to (3,3)
			// adds nothing, so jitter does not add points, but the last accepted point stays
			// unchanged.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) { 
				// Each move adds a quadratic curve through the previous point, ending at the
				// midpoint of the old and new points. From (0,0) to (10,6) the segment ends at
				// (5,3), which smooths the stroke.
				path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2); 
				mX = x; 
				mY = y; 
			} 
		} 

		/**
		 * Function called when the user removes the finger from the view.
		 */
		private void touch_up() { 
			// The stroke is closed at the last accepted point, not the UP position, so up to 4
			// pixels of final movement can be lost.
			path.lineTo(mX, mY); 
			// This draws onto the backing canvas with the bitmap paint, while onDraw shows the
			// path with the fragment's black stroke paint. The path is never reset between
			// strokes, so all strokes stay in one path until clear().
			canvas.drawPath(path, paint); 
		} 
		
		@Override 
		public boolean onTouchEvent(MotionEvent event) { 
			// avoid the parent to get the touch event
			getParent().requestDisallowInterceptTouchEvent(true);
			
			float x = event.getX(); 
			float y = event.getY(); 
			
			// Only DOWN, MOVE and UP extend the path; other actions such as cancel or extra
			// pointers are still consumed, because the method returns true for every event.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				touch_start(x, y); 
				invalidate(); 
				break; 
				
			case MotionEvent.ACTION_MOVE: 
				touch_move(x, y); 
				invalidate(); 
				break; 
				
			case MotionEvent.ACTION_UP: 
				touch_up(); 
				invalidate(); 
				break; 
			}
			
			return true;
		}
	}
}
