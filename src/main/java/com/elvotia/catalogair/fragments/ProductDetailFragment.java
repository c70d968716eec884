/*
 * Displays one product's details: title, fixed main fields, labelled extra fields, long
 * description, a photo pager and a cart button. The views are bound once in onCreateView and
 * refilled by each loadProduct call. A broadcast receiver registered in onCreate and unregistered
 * in onDestroy listens for cart quantity updates and refreshes the cart button for the shown
 * product. Field labels come from ProductStructureDAO, and attached-file URLs become buttons that
 * open the browser. showGallery opens a full-screen gallery dialog that the shared OnCloseListener
 * dismisses.
 */
package com.elvotia.catalogair.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.adapters.GalleryImageAdapter;
import com.elvotia.catalogair.adapters.ImagePagerAdapter;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.ButtonHelper;
import com.elvotia.catalogair.helpers.FileUtils;
import com.elvotia.catalogair.helpers.NetworkHelper;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.helpers.StructureHelper;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.Product;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.TextUtils;

public class ProductDetailFragment extends Fragment {
    private static final String TAG = ProductDetailFragment.class.getSimpleName();
    // UI
    private ImagePagerAdapter adapter;
    private ViewPager photoPager;
    private CirclePageIndicator photoPagerIndicator;
    private LinearLayout llMainFields, llExtraFields;
    private TextView tvTitle;
    private Button cartBtn;
    private ScrollView scrollView;
    private RelativeLayout details;
    private TextView description = null;

    /**
     * Product found by the last loadProduct call, or null before any load or after an unknown id;
     * the receiver and the cart click listener read it.
     */
    private Product currentProduct = null;

    /**
     * A single instance serves both the gallery's background and its close button.
     */
    private final OnCloseListener onCloseListener = new OnCloseListener();

    private final IntentFilter orderUpdateIntentFilter = new IntentFilter(BroadcastHelper.CART_PRODUCT_QUANTITY_UPDATE);

    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                // On ne fait rien ...
                return;
            }
            String action = intent.getAction();
            if (BroadcastHelper.CART_PRODUCT_QUANTITY_UPDATE.equals(action)) {
                // The -1 defaults mark missing extras. A productId of -1 applies to whatever
                // product is shown. Example: with product 42 displayed, an update for 42 or -1
                // refreshes the button, while one for 7 is ignored.
                long productId = intent.getLongExtra("productId", -1);
                int quantity = intent.getIntExtra("quantity", -1);

                // Skips broadcasts that arrive before the views are bound or a product is loaded.
                if (cartBtn != null && currentProduct != null) {
                    // On met à jour le button produit.
                    if (currentProduct.getId() == productId || productId == -1) {
                        ButtonHelper.updateCartButtonDisplay(getActivity(), cartBtn, quantity);
                    }
                }
            }
        }
    };

    /**
     * Unregistering here matches the registration in onCreate, so the receiver stays registered
     * for the fragment's whole life, not just its view's.
     */
    @Override
    public void onDestroy() {
        // On se désabonne ...
        getActivity().unregisterReceiver(this.intentReceiver);

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On ajoute le menu ...
        setHasOptionsMenu(true);
        // Registered on the activity, so onDestroy must unregister it from the same activity.
        getActivity().registerReceiver(this.intentReceiver, orderUpdateIntentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.product_detail_fragment, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Empties the views and hides the details block but keeps currentProduct, so later quantity
     * broadcasts still match the last loaded product.
     */
    public void clearView() {
        tvTitle.setText("");
        llMainFields.removeAllViews();
        llExtraFields.removeAllViews();
        photoPager.removeAllViews();
        ButtonHelper.setDefaultBtnStyle(cartBtn);
        cartBtn.setText(getActivity().getResources().getString(R.string.cart_button));
        details.setVisibility(View.GONE);
        description.setText("");
    }

    /**
     * Loads the product and displays its details.
     *
     * @param productId id of the product to display
     */
    public void loadProduct(long productId) {
        // An unknown id sets currentProduct to null and skips the block below, so the views keep
        // whatever was shown before.
        currentProduct = ProductDAO.getInstance().getById(productId);
        if (currentProduct != null){
        	// Scrolls back to the top so a new product does not open at the previous scroll
        	// position. The two containers are then emptied because the field setters below only
        	// append rows, which would otherwise pile up across products.
        	scrollView.scrollTo(0, 0);
        	// On nettoie tous les champs ...
    		llMainFields.removeAllViews();
    		llExtraFields.removeAllViews();

            details.setVisibility(View.VISIBLE);

    		// We set the main fields
    		setTitle(currentProduct.getName());
    		setMainFields(currentProduct);
    		setExtraFields(currentProduct);
    		setPhotos(currentProduct.getThumbnails());
    		setDescription(currentProduct.getLongDescription());
    		// On initialise le bouton ...
            CommandLine commandLine = CommandLineDAO.getInstance().getLineByCommandAndProduct(CatalogAirApplication.getInstance().getCurrentCommandId(), productId);
    		int quantity = commandLine != null ? commandLine.getQuantity() : 0;
            ButtonHelper.updateCartButtonDisplay(getActivity(), cartBtn, quantity);
    		// The listener is replaced on every load and reads currentProduct when clicked, so it
    		// opens the cart dialog for the product loaded last.
    		cartBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    CartDialogFragment cartDialog = new CartDialogFragment(currentProduct, cartBtn);
                    cartDialog.show(getActivity().getFragmentManager(), CartDialogFragment.TAG);
    			}
    		});
        }
    }

    private void setDescription(String txt){
    	description.setText(txt);
    }

	private void setTitle(String txt) {
		tvTitle.setText(txt);
	}


	/**
	 * Always adds four rows in fixed order: reference, category, price formatted to two decimals
	 * with the currency unit, and tax. Each row is labelled with the structure's name for that key
	 * and is added even when the label or value is empty.
	 */
	private void setMainFields(Product product) {
		ProductStructureDAO productStructureDAO = ProductStructureDAO.getInstance();
		addExtraField(productStructureDAO.getFieldName("ReferenceProduit"), product.getReference(), llMainFields);
		addExtraField(productStructureDAO.getFieldName("Categorie"), product.getCategory(), llMainFields);
		addExtraField(productStructureDAO.getFieldName("Prix"), PriceHelper.displayDoubleTwoDecimals(product.getPrice(), PriceHelper.UnitEnum.CURRENCY), llMainFields);
		addExtraField(productStructureDAO.getFieldName("Tax"), String.valueOf(product.getTax()), llMainFields);
	}

    /**
     * Inflates one title/value row into the given container; a null container adds nothing.
     */
    private void addExtraField(String key, String val, ViewGroup llExtraFields) {
    	if (llExtraFields != null){
	        View v = getActivity().getLayoutInflater().inflate(R.layout.extra_field_item, null);
	        ((TextView) v.findViewById(R.id.title)).setText(key);
	        ((TextView) v.findViewById(R.id.value)).setText(val);
	        llExtraFields.addView(v);
    	}
    }

	/**
	 * Recherche des champs à display (sans les images)
	 * @param product the product whose extra fields are displayed
	 */
	private void setExtraFields(Product product) {
		// Rows follow the map's key order. A field is shown only when the structure gives it a
		// non-empty label, it is not an image field and its value is non-empty.
		Map<String, String> fields = product.getExtraFields();
        Set<String> keys = fields.keySet();
        // On récupère les labels à partir de la structure
		ProductStructureDAO productStructureDAO = ProductStructureDAO.getInstance();
        for (final String fieldKey : keys) {
        	if (fieldKey != null) {
				String fieldLabel = productStructureDAO.getFieldName(fieldKey);
        		if (!TextUtils.isEmpty(fieldLabel) && !ProductStructureDAO.getInstance().getImageFields().contains(fieldKey)) {
                    // Ok on ajoute le champ ...
                    View v = getActivity().getLayoutInflater().inflate(R.layout.extra_field_item, null);
                    // The row is inflated before the value check, so an empty value just drops it
                    // without adding anything.
                    final String value = fields.get(fieldKey);
                    if (!TextUtils.isEmpty(value)) {
                        ((TextView) v.findViewById(R.id.title)).setText(fieldLabel);
                        final TextView valueTextView = v.findViewById(R.id.value);
                        // Each row holds both a text view and a URL button, and the branches below
                        // choose which one is visible.
                        final Button valueButton = v.findViewById(R.id.urlButton);
                        // On va regarder si le champ est un tableau de fichiers joins
                        if (StructureHelper.getInstance().getProductAttachedFileFields().contains(fieldKey)) {
                            // On regarde si c'est une url ...
                            if (NetworkHelper.isUrl(value)) {
                                // The button shows the file extension in upper case, so an
                                // extension of pdf displays PDF; a URL without an extension shows
                                // the whole URL instead.
                                String ext = FileUtils.getFileExtension(value);
                                if (TextUtils.isEmpty(ext)) {
                                    valueButton.setText(value);
                                } else {
                                    valueButton.setText(ext.toUpperCase());
                                }
                                valueButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        NetworkHelper.openUrlInBrowser(getActivity(), value);
                                    }
                                });
                                // On affiche le bouton
                                valueButton.setVisibility(View.VISIBLE);
                                valueTextView.setVisibility(View.GONE);
                            } else {
                                // Attachment values that are not URLs fall back to plain text and
                                // leave visibility as inflated.
                                valueTextView.setText(value);
                            }
                        } else {
                            // Plain fields set visibility explicitly, showing the text and hiding
                            // the button.
                            valueTextView.setText(value);
                            valueTextView.setVisibility(View.VISIBLE);
                            valueButton.setVisibility(View.GONE);
                        }
                        llExtraFields.addView(v);
                    }
        		}
			}
        }
	}

	/**
	 * Set the photos on a pagerview
	 * @param photoUrls urls of the photos to display
	 */
	private void setPhotos(List<String> photoUrls) {
        // A new adapter, which receives this fragment, replaces the previous one on each load.
        adapter = new ImagePagerAdapter(getActivity(), this, photoUrls);
        photoPager.setAdapter(adapter);

		// The dot indicator is hidden for zero or one photo because there is nothing to page
		// through; with two or more it is attached and reset to the first page.
		if (photoUrls.size() <= 1){
			photoPagerIndicator.setVisibility(View.INVISIBLE);
		} else {
			photoPagerIndicator.setViewPager(photoPager);
			photoPagerIndicator.setCurrentItem(0);
			photoPagerIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Initialise les vues du layout
	 * @param v
	 */
	private void initViews(View v){
		// Binds the view fields for each created view. The other methods assume these fields are
		// non-null, so loadProduct and clearView must run only after onCreateView.
		photoPager = v.findViewById(R.id.photo_pager);
		photoPagerIndicator = v.findViewById(R.id.indicator);

		llMainFields = v.findViewById(R.id.main_fields);
		llExtraFields = v.findViewById(R.id.extra_fields);

		tvTitle = v.findViewById(R.id.title);
		cartBtn = v.findViewById(R.id.cart);

		scrollView = v.findViewById(R.id.scrollable_content);
		details = v.findViewById(R.id.details);

		// description longue
        description = v.findViewById(R.id.description);
	}

	/**
	 * The most recently opened gallery; each showGallery call replaces this reference, and
	 * onClickClose dismisses it.
	 */
	private Dialog galleryDialog;

	/**
	 * Display the gallery dialog
	 * @param photoUrls
	 * @param currentPosition
	 */
	public void showGallery(List<String> photoUrls, int currentPosition){
		// Uses a full-screen black theme with no title, and its window background is then set to
		// the translucent_black colour.
		galleryDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar);
		galleryDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
		galleryDialog.setContentView(R.layout.gallery_dialog);

		// Tapping either the dialog's root or the close button dismisses the gallery.
		galleryDialog.findViewById(R.id.root).setOnClickListener(onCloseListener);

		galleryDialog.findViewById(R.id.close_gallery).setOnClickListener(onCloseListener);

		ViewPager viewPager = galleryDialog.findViewById(R.id.gallery_pager);
		CirclePageIndicator pageIndicator = galleryDialog.findViewById(R.id.indicator);

        viewPager.setAdapter(new GalleryImageAdapter(getActivity(), photoUrls));

		if (photoUrls.size() <= 1){
			pageIndicator.setVisibility(View.INVISIBLE);
		} else {
			pageIndicator.setViewPager(viewPager);
			pageIndicator.setVisibility(View.VISIBLE);
		}

		// Set after the adapter is attached so the position exists; for example, 2 opens the
		// gallery on the third photo.
		viewPager.setCurrentItem(currentPosition);

		galleryDialog.show();
	}

	/**
	 * Does nothing if no gallery has been opened yet; otherwise it dismisses the last one shown.
	 */
	public void onClickClose(){
		if (galleryDialog != null){
			galleryDialog.dismiss();
		}
	}

	private class OnCloseListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			onClickClose();
		}
	}
}
