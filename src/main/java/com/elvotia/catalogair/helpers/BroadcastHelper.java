package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.content.Intent;

/**
 * Sends app-wide broadcasts; receivers must register these exact action strings and read extras by
 * the exact keys used below.
 */
public class BroadcastHelper {

  // Broadcast intents actions
  public static final String CATALOG_SYNCHRO_START = "com.elvotia.catalogair.intent.CATALOG_SYNCHRO_START";
  /**
   * This action lacks a _PROGRESS suffix; receivers must match the string itself, not the constant
   * name.
   */
  public static final String CATALOG_SYNCHRO_PROGRESS = "com.elvotia.catalogair.intent.CATALOG_SYNCHRO";
  public static final String CATALOG_SYNCHRO_ERROR = "com.elvotia.catalogair.intent.CATALOG_SYNCHRO_ERROR";
  public static final String OPEN_CATALOG = "com.elvotia.catalogair.intent.OPEN_CATALOG";
  public static final String COMMAND_SENT = "com.elvotia.catalogair.intent.COMMAND_SENT";
  public static final String COMMAND_INVOICE_BUILT = "com.elvotia.catalogair.intent.COMMAND_INVOICE_BUILT";
  public static final String AUTHENTICATION_FAILURE = "com.elvotia.catalogair.intent.AUTHENTICATION_FAILURE";
  /**
   * These three actions use the intent.action namespace, unlike the ones above.
   */
  public static final String CART_PRODUCT_QUANTITY_UPDATE = "com.elvotia.catalogair.intent.action.CART_PRODUCT_QUANTITY_UPDATE";
  public static final String ORDER_UPDATE_EVENT = "com.elvotia.catalogair.intent.action.ORDER_UPDATE_EVENT";
  public static final String SETTINGS_UPDATE_EVENT = "com.elvotia.catalogair.intent.action.SETTINGS_UPDATE_EVENT";
  
  
  /**
   * A null context or intent is dropped without sending anything.
   */
  private static void broadcast(Context ctx, Intent intent) {
    if (ctx != null && intent != null) {
      ctx.sendBroadcast(intent);
    }
  }
  
  /**
   * Broadcast the start of the catalog synchronization process.
   * @param ctx
   *          : an Android Context.
   */
  public static void notifyCatalogSynchroStart(Context ctx) {
    if (ctx != null) {
      Intent intent = new Intent(CATALOG_SYNCHRO_START);
      broadcast(ctx, intent);
    }
  }

  /**
   * Broadcast the current status of the catalog synchronization process.
   * 
   * @param ctx
   *          : an Android Context.
   * @param productNb
   *          : the number of products integrated into db.
   * @param productTotal
   *          : the total number of products to integrate.
   * @param pictureNb
   *          : the number of copied pictures.
   */
  public static void notifyCatalogSynchroProgress(Context ctx, int productNb, int productTotal, int pictureNb) {
    if (ctx != null) {
      Intent intent = new Intent(CATALOG_SYNCHRO_PROGRESS);
      // All three extras are ints, so receivers read them with getIntExtra.
      intent.putExtra("productNb", productNb);
      intent.putExtra("productTotal", productTotal);
      intent.putExtra("pictureNb", pictureNb);
      broadcast(ctx, intent);
    }
  }

  public static void openCatalog(Context ctx) {
    if (ctx != null) {
      Intent intent = new Intent(OPEN_CATALOG);
      broadcast(ctx, intent);
    }
  }

  /**
   * Broadcast an error message when an error occurs during catalog synchronization.
   * 
   * @param ctx
   *          : an Android Context.
   * @param msg
   *          : the error message.
   */
  public static void notifyCatalogSynchroError(Context ctx, String msg) {
    if (ctx != null) {
      Intent intent = new Intent(CATALOG_SYNCHRO_ERROR);
      // The errorMessage extra is absent when msg is null, so receivers must handle a missing
      // value.
      if (msg != null) {
        intent.putExtra("errorMessage", msg);
      }
      broadcast(ctx, intent);
    }
  }

  /**
   * Broadcast an authentication failure message.
   * 
   * @param ctx
   *          : an Android Context.
   * @param msg
   *          : the error message.
   */
  public static void notifyAuthenticationFailure(Context ctx, String msg) {
    if (ctx != null) {
      Intent intent = new Intent(AUTHENTICATION_FAILURE);
      if (msg != null) {
        intent.putExtra("errorMessage", msg);
      }
      broadcast(ctx, intent);
    }
  }
  
  /**
   * Broadcast that the command invoice has successfully been built.
   * 
   * @param ctx
   *          : an Android Context.
   * @param path
   *          : the path of the built invoice.
   */
  public static void notifyCommandInvoiceBuilt(Context ctx, String path) {
    if (ctx != null) {
      Intent intent = new Intent(COMMAND_INVOICE_BUILT);
      if (path != null) {
        intent.putExtra("path", path);
      }
      broadcast(ctx, intent);
    }
  }
  
  /**
   * Broadcast that a command was sent and its status.
   * @param ctx: an Android Context.
   * @param commandId: the ID of the sent command.
   * @param isSuccess: true if the command was sent successfully.
   */
  public static void notifyCommandSent(Context ctx, long commandId, boolean isSuccess) {
    if (ctx != null) {
      Intent intent = new Intent(COMMAND_SENT);
      // commandId is a long extra; reading it with getIntExtra returns the default instead.
      intent.putExtra("commandId", commandId);
      intent.putExtra("success", isSuccess);
      broadcast(ctx, intent);
    }
  }
  
  /**
   * Broadcast that the quantity of a CartProduct was updated.
   * 
   * 
   * @param ctx: an Android Context.
   * @param product_id: the product ID.
   * @param quantity: the new quantity defined in the cart db.
   */
  public static void notifyProductQuantityUpdate(Context ctx, long product_id, int quantity) {
    if (ctx != null) {
      Intent intent = new Intent(CART_PRODUCT_QUANTITY_UPDATE);
      // productId is put as a long and quantity as an int; receivers must read each with the
      // matching type.
      intent.putExtra("productId", product_id);
      intent.putExtra("quantity", quantity);
      broadcast(ctx, intent);
    }
  }
  
  /**
   * Broadcast that an update occured in the orders db.
   * 
   * @param ctx: an Android Context.
   */
  public static void notifyOrderUpdate(Context ctx) {
    if (ctx != null) {
      Intent intent = new Intent(ORDER_UPDATE_EVENT);
      broadcast(ctx, intent);
    }
  }
  
  /**
   * Broadcast that an update occured in the settings db.
   * @param ctx: an Android Context.
   */
  public static void notifySettingsUpdate(Context ctx) {
    if (ctx != null) {
      Intent intent = new Intent(SETTINGS_UPDATE_EVENT);
      broadcast(ctx, intent);
    }
  }
}
