/*
 * Stores order lines in an encrypted SQLite table reached through the db handle inherited from
 * AbstractDAO. Each line ties a command id to a product id with a quantity, a percentage discount,
 * a sent flag and an optional per-line price. A single instance is built lazily under a static
 * lock and dropped by reset. Writes go through insert and update, and update also sends unsaved
 * lines to insert and lines without a positive quantity to delete. Reads rebuild CommandLine
 * objects one row at a time through getFromCursor, while getPriceByCommand and getGlobalPrice
 * total prices in SQL by joining each line to its product row.
 */
package com.elvotia.catalogair.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elvotia.catalogair.helpers.ArrayUtils;
import com.elvotia.catalogair.helpers.UTCDate;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.OrderListFilterEnum;
import com.elvotia.catalogair.models.Price;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteConstraintException;

public class CommandLineDAO extends AbstractDAO<CommandLine> {
	
	// Default order clause
	private static final String DEFAULT_ORDER_CLAUSE = CommandLineDAO.COLUMN_LINE_COMMAND_ID + " ASC, "
																						 + CommandLineDAO.COLUMN_LINE_PRODUCT_ID + " ASC";	
	
	// Special price structure columns (System Names)
	public static final String STRUCTURE_FIELD_SYSTEM_NAME_REFERENCE = "REF";
	public static final String STRUCTURE_FIELD_SYSTEM_NAME_NAME = "DESIGNATION";
	public static final String STRUCTURE_FIELD_SYSTEM_NAME_QUANTITY = "QTY";
	public static final String STRUCTURE_FIELD_SYSTEM_NAME_PRICE_WITHOUT_TAX = "AMOUNTHT";
	public static final String STRUCTURE_FIELD_SYSTEM_NAME_PRICE_WITH_TAX = "AMOUNTTTC";
	public static final String STRUCTURE_FIELD_SYSTEM_NAME_DISCOUNT = "REDUCTION";
	public static final String STRUCTURE_FIELD_SYSTEM_NAME_TAX = "TAX";
	
	// DB table name
	public static final String TABLE_NAME = "commandLine";
	
	// DB table fields names
	public static final String COLUMN_LINE_PRODUCT_ID = "productId";	
	public static final String COLUMN_LINE_QUANTITY = "quantity";
	public static final String COLUMN_LINE_DISCOUNT = "discount";
	public static final String COLUMN_LINE_COMMAND_ID = "commandId";	
	public static final String COLUMN_LINE_IS_SENT = "is_sent";
	/**
	 * Per-line price that may be NULL; insert stores NULL for NaN, and both price queries use the
	 * product's own price whenever this value is NULL or below zero.
	 */
	public static final String COLUMN_LINE_NEW_PRICE = "new_price";
	
	// Specific table columns 
	public static final String[] SPECIFIC_COLUMNS = new String[] {	COLUMN_LINE_COMMAND_ID,
			    													COLUMN_LINE_PRODUCT_ID,
			    													COLUMN_LINE_QUANTITY, 
			    													COLUMN_LINE_DISCOUNT,
			    													COLUMN_LINE_IS_SENT,
			    													COLUMN_LINE_NEW_PRICE};
	
	/**
	 * Shared columns come first, then the line columns; getFromCursor looks every column up by
	 * name, so the order of this array does not affect reads.
	 */
	public static final String[] COLUMNS = ArrayUtils.addAll(ABSTRACT_COLUMNS, SPECIFIC_COLUMNS);
	   		
	// SQL migration query adding the new price column
	public static final String ADD_COMMAND_NEW_PRICE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LINE_NEW_PRICE + " NUMBER";
	
	// SQL create table queries	
	public static final String CREATE_COMMAND_LINE_TABLE = CREATE_TABLE 
															   		+ TABLE_NAME + SQL_SPACE + 
															   		SQL_BEGIN_SUB_REQUEST +
															   						CREATE_DEFAULT_COLUMNS + SQL_SEPARATOR + 
															   						COLUMN_LINE_COMMAND_ID + SQL_NUMBER + SQL_SEPARATOR + 
															   						COLUMN_LINE_PRODUCT_ID + SQL_NUMBER + SQL_SEPARATOR + 
															   						COLUMN_LINE_QUANTITY + SQL_NUMBER + SQL_SEPARATOR + 
															   						COLUMN_LINE_DISCOUNT + SQL_NUMBER + SQL_SEPARATOR + 
															   						COLUMN_LINE_NEW_PRICE + SQL_NUMBER + SQL_SEPARATOR + 
															   						COLUMN_LINE_IS_SENT + SQL_INTEGER +
															   			 SQL_END_SUB_REQUEST;
	
	/**
	 * Guards both the creation and the reset of the shared instance.
	 */
	private static final Object lock = new Object();
	
	private static CommandLineDAO instance = null;
	
	private CommandLineDAO() {
		super();
	}
	
	/**
	 * The getInstance method.
	 * 
	 * @return the CommandLineDAO instance
	 */
	public static CommandLineDAO getInstance() {
		// The unlocked check skips locking once the instance exists; the second check inside the
		// lock stops two threads that both saw null from each building an instance.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new CommandLineDAO();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reset the instance.
	 */
	public static void reset() {
		// After reset, the next getInstance call builds a fresh instance, while callers that still
		// hold the old one keep using it.
		synchronized (lock) {
			instance = null;
		}
	}

	@Override
	protected String getCreateTableQuery() {
		return CREATE_COMMAND_LINE_TABLE;
	}

	/**
	 * Stamps the line with the current UTC time before building the values, so the object and the
	 * row carry the same last-update string. A constraint violation is swallowed and leaves the
	 * object's id as it was.
	 */
	@Override
	public void insert(CommandLine commandLine) {
		if (commandLine != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_UUID, commandLine.getUuid());
			commandLine.setLastUpdateDate(new UTCDate(System.currentTimeMillis()).toStringTZ());
			values.put(COLUMN_LAST_UPDATE, commandLine.getLastUpdateDate());
			values.put(COLUMN_LINE_COMMAND_ID, commandLine.getCommandId());
			values.put(COLUMN_LINE_PRODUCT_ID, commandLine.getProductId());
			values.put(COLUMN_LINE_QUANTITY, commandLine.getQuantity());
			values.put(COLUMN_LINE_DISCOUNT, commandLine.getDiscount());
			values.put(COLUMN_LINE_IS_SENT, commandLine.isSent() ? 1 : 0);
			// NaN marks an unset price and is stored as SQL NULL, which getFromCursor reads back
			// as -1.
			values.put(COLUMN_LINE_NEW_PRICE, Double.isNaN(commandLine.getNewPrice()) ? null : commandLine.getNewPrice());
			
			try {
				// insertOrThrow returns the new row id, and that id becomes the object's id.
				commandLine.setId(db.insertOrThrow(getTableName(), null, values));
			}
			catch (SQLiteConstraintException ex) {
				// Ignore
			}
		}
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	public CommandLine getFromCursor (Cursor cursor, boolean closeCursor) {
		
		CommandLine commandLine = null;
		
		if (cursor != null) {
			try {
				
				// Reads only the current row; callers must have moved the cursor first.
				// closeCursor decides whether this method closes the cursor, and it does so even
				// when a column read throws.
				if (!cursor.isAfterLast()) {
					commandLine = new CommandLine();
					commandLine.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
					commandLine.setLastUpdateDate(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATE)));
					commandLine.setRemoteId(cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_ID)));
					commandLine.setUuid(cursor.getString(cursor.getColumnIndex(COLUMN_UUID)));
					commandLine.setCommandId(cursor.getLong(cursor.getColumnIndex(COLUMN_LINE_COMMAND_ID)));				
					commandLine.setProductId(cursor.getLong(cursor.getColumnIndex(COLUMN_LINE_PRODUCT_ID)));
					commandLine.setQuantity(cursor.getInt(cursor.getColumnIndex(COLUMN_LINE_QUANTITY)));
					commandLine.setDiscount(cursor.getDouble(cursor.getColumnIndex(COLUMN_LINE_DISCOUNT)));
					// Any stored value other than 1 reads as not sent.
					commandLine.setSent(cursor.getInt(cursor.getColumnIndex(COLUMN_LINE_IS_SENT)) == 1 ? true : false);
					// A NULL new_price (a line saved without a price of its own) reads back as -1, so
					// the product price applies, as for a new line.
					commandLine.setNewPrice(cursor.isNull(cursor.getColumnIndex(COLUMN_LINE_NEW_PRICE)) ? -1 : cursor.getDouble(cursor.getColumnIndex(COLUMN_LINE_NEW_PRICE)));				
				}
				
			} finally {
				if (closeCursor) {
					cursor.close();
				}
			}
		}
		return commandLine;
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	@Override
	public String getDefaultOrderClause() {
		return DEFAULT_ORDER_CLAUSE;
	}
	
	/**
	 * Looks a line up by its row id and returns null when no row matches. getFromCursor leaves the
	 * cursor open here, and the finally block closes it even if a read fails.
	 */
	public CommandLine getLine (long commandLineId) {
		CommandLine commandLine = null;
		Cursor cursor = null;
		try {
			StringBuilder whereClause = new StringBuilder(COLUMN_ID).append(ANDROID_ARGUMENT);
			cursor = db.query(TABLE_NAME, COLUMNS, whereClause.toString(), new String[] { 	String.valueOf(commandLineId)}, 
																		null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				commandLine = getFromCursor(cursor, false);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return commandLine;
	}	
	
	/**
	 * Counts the rows of one command whatever their quantities, whereas countItemsByCommand sums
	 * the quantities instead.
	 */
	public long countLines(long commandId) {
		StringBuilder countSqlRequest = new StringBuilder("SELECT COUNT(*) FROM ").append(TABLE_NAME).append(" WHERE ").append(COLUMN_LINE_COMMAND_ID).append(SQL_ARGUMENT);
		return DatabaseUtils.longForQuery(db, countSqlRequest.toString(), new String[] {String.valueOf(commandId)});
	}

	public boolean update( CommandLine commandLine ) {
		// Stays false for a null line and for the delete branch; it becomes true only after a
		// successful insert or an update that touched at least one row.
		boolean linesUpdated  = false;
		if ( commandLine != null ) {
			// An id of -1 marks a line not yet saved; it is inserted, and the method returns true
			// once it has an id.
			if ( commandLine.getId() == -1 ) {
				// commandLine doesn't exists in database, insert it
				insert(Collections.singletonList(commandLine));
				linesUpdated = commandLine.getId() != -1;
			} else if ( commandLine.getQuantity() > 0 ) {
				// A line with a positive quantity is updated in place: the last-update date,
				// discount, quantity, sent flag and new price are rewritten, and the uuid, ids and
				// remote id stay as they are.
				ContentValues values = new ContentValues();
				commandLine.setLastUpdateDate(new UTCDate(System.currentTimeMillis()).toStringTZ());
				values.put(COLUMN_LAST_UPDATE, commandLine.getLastUpdateDate());
				
				values.put(COLUMN_LINE_DISCOUNT, commandLine.getDiscount());				
				values.put(COLUMN_LINE_QUANTITY, commandLine.getQuantity());
				
				values.put(COLUMN_LINE_IS_SENT, commandLine.isSent() ? 1 : 0);
				// Written as given; a value of -1, as read back for NULL, still falls back to the
				// product price in both price queries.
				values.put(COLUMN_LINE_NEW_PRICE, commandLine.getNewPrice());
				
				//Build where ( command ID + product ID )
				StringBuilder stringBuilder = new StringBuilder(COLUMN_LINE_COMMAND_ID).append(" = ? AND ").append(COLUMN_LINE_PRODUCT_ID).append(" = ?");

				// Rows are matched by command id and product id, not by row id, so every row that
				// shares that pair receives the same values.
				int rowsUpdated = db.update( TABLE_NAME, values, stringBuilder.toString(), new String[]{String.valueOf(commandLine.getCommandId()), String.valueOf(commandLine.getProductId())});
				// if at least one row updated => success
				linesUpdated = rowsUpdated > 0 ;
				
			} else {
				// A quantity of zero or less removes the line by its row id, and the method
				// returns false.
				delete(commandLine.getId());
				
			}
		}
		return linesUpdated;
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 when the id is unknown.
	 */
	public int delete(long commandLineId){
		return db.delete(TABLE_NAME, COLUMN_ID + SQL_ARGUMENT, new String[]{String.valueOf(commandLineId)});
	}
	
	/**
	 * Removes every line of one command in a single statement.
	 */
	public void deleteLinesByCommand(long commandId) {
		db.delete(TABLE_NAME, COLUMN_LINE_COMMAND_ID + SQL_ARGUMENT, new String[]{String.valueOf(commandId)});
	}
	
	/**
	 * Returns the net, taxed and rebate totals of one command, or null when the query yields no
	 * cursor.
	 */
	public Price getPriceByCommand ( long commandId ) {
		Price price = null;
		Cursor cursor = null;
		
		StringBuilder priceSinceTaxSum = new StringBuilder();
		// A new_price below zero or NULL falls back to the product price. Per product the net is
		// (price - price * discount / 100) * quantity; e.g. price 20, discount 10, quantity 3 gives
		// (20 - 2) * 3 = 54.
		priceSinceTaxSum.append("SELECT SUM(( case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ")
		.append(" - (case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ").append(" * L.").append(COLUMN_LINE_DISCOUNT).append(" / 100.0)) * L.").append(COLUMN_LINE_QUANTITY).append(") as priceWithoutTax, ");

		// Tax is applied to each product group's net sum; with a net of 54 and a tax of 20, 54 *
		// (100 + 20) / 100 = 64.8.
		StringBuilder priceWithTaxSum = new StringBuilder();
		priceWithTaxSum.append("SUM((case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ")
									.append(" - (case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ").append(" * L.").append(COLUMN_LINE_DISCOUNT).append(" / 100.0)) * L.").append(COLUMN_LINE_QUANTITY)			
											.append(") * ((100.0 + P.").append(ProductDAO.COLUMN_PRODUCT_TAX).append(") / 100.0) as priceWithTax, ");

		// The rebate is the discount amount alone; price 20, discount 10 and quantity 3 give 20 *
		// 10 / 100 * 3 = 6.
		StringBuilder totalRebateSum = new StringBuilder();
		totalRebateSum.append("SUM((case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ")
									.append(" * L.").append(COLUMN_LINE_DISCOUNT).append(" / 100.0) * L.").append(COLUMN_LINE_QUANTITY).append(") as totalRebate ");
		
		StringBuilder sqlRequest = new StringBuilder();
		// Lines are inner-joined to products, so a line whose product row is missing adds nothing,
		// and grouping by product id yields one result row per product.
		sqlRequest.append(priceSinceTaxSum).append(priceWithTaxSum).append(totalRebateSum)
						.append("FROM ").append(TABLE_NAME).append(" L").append(SQL_SEPARATOR).append(ProductDAO.TABLE_NAME).append(" P ")
						.append("WHERE P.").append(ProductDAO.COLUMN_ID).append(" = L.").append(CommandLineDAO.COLUMN_LINE_PRODUCT_ID).append(SQL_AND )
											.append("L.").append(COLUMN_LINE_COMMAND_ID).append(" = ").append(commandId)
						.append(" GROUP BY L.").append(COLUMN_LINE_PRODUCT_ID);

		cursor = db.rawQuery(sqlRequest.toString(), null);
		
		if (cursor != null ) {
			double priceWithoutTaxSum = 0;
			double priceWithTaxSumValue = 0;
			double totalRebateSumValue = 0;
			
			try {
				// The per-product rows are added up here; when the command has no lines the loop
				// never runs and the result is a Price of three zeros.
				while (cursor.moveToNext()) {
					priceWithoutTaxSum += cursor.getDouble(0);
					priceWithTaxSumValue += cursor.getDouble(1);
					totalRebateSumValue += cursor.getDouble(2);
				}
			}
			finally {
				cursor.close();
			}
			
			price = new Price(priceWithoutTaxSum, priceWithTaxSumValue, totalRebateSumValue);
		}
		
		return price;
	}

	/**
	 * Builds one CommandLine per row of the command, in product-id order; the list is empty when
	 * the command has no lines.
	 */
	public List<CommandLine> getLinesByCommand ( long commandId ) {
		Cursor cursor = getCursorLinesByCommand(commandId);
		List<CommandLine> result = new ArrayList<CommandLine>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				// closeCursor is false so the loop can keep moving the same cursor, which the
				// finally block closes once.
				result.add(getFromCursor(cursor, false));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the total N of items (products) belonging to the command
	 * 
	 * @param commandId
	 * @return
	 */
	public int countItemsByCommand (final long commandId) {
		int result = 0;
		StringBuilder stringBuilder = new StringBuilder("SELECT SUM(").append(COLUMN_LINE_QUANTITY)
								.append(") FROM ").append(TABLE_NAME)
								.append(" WHERE ").append(COLUMN_LINE_COMMAND_ID).append(ANDROID_ARGUMENT);
		try {
			// Sums the quantities of the command's lines; casting the long to int keeps only its
			// low 32 bits once the sum passes the int range, and a SQLException leaves the result
			// at 0.
			result = (int) DatabaseUtils.longForQuery(db, stringBuilder.toString(), new String[]{ String.valueOf(commandId) } ); 					
		}
		catch (SQLException ex) {
			// No items: keep 0
		}
		return result;
	}
	
	/**
	 * Returns an open cursor ordered by product id, and the caller must close it.
	 */
	public Cursor getCursorLinesByCommand ( long commandId ) {		
		return db.query( TABLE_NAME, COLUMNS, COLUMN_LINE_COMMAND_ID + " = ?", new String[] { String.valueOf( commandId ) },
				null, null, COLUMN_LINE_PRODUCT_ID );
	}

	public CommandLine getLineByCommandAndProduct ( long commandId, long productId ) {
		Cursor cursor = db.query( 	TABLE_NAME, COLUMNS, 
				COLUMN_LINE_COMMAND_ID + " = ? AND " + COLUMN_LINE_PRODUCT_ID + " = ?", 
				new String[] { String.valueOf( commandId ), String.valueOf( productId ) }, null, null, null );
		// On an empty result moveToFirst leaves the cursor past its end, so getFromCursor returns
		// null; getFromCursor closes the cursor in both cases, and when several rows match only
		// the first is read.
		cursor.moveToFirst();
		return getFromCursor ( cursor, true );
	}
	
	/**
	 * Totals the lines of every command whose current-basket flag is 0, narrowed to orders or to
	 * quotations when the filter asks for it.
	 */
	public Price getGlobalPrice( OrderListFilterEnum filter ){
		Price price = null;
		StringBuilder subQuery = new StringBuilder();
		subQuery.append("SELECT ").append(CommandDAO.COLUMN_ID).append(" FROM ").append(CommandDAO.TABLE_NAME)
			.append(" WHERE ").append(CommandDAO.COLUMN_IS_CURRENT_BASKET).append(" = 0");
		
		// ORDER keeps commands whose quotation flag is 0 and QUOTATION keeps those flagged 1; any
		// other filter adds no condition, so both kinds are summed.
		switch( filter ){
		case ORDER:
			subQuery.append(" AND ").append(CommandDAO.COLUMN_IS_QUOTATION).append(" = 0");
			break;
			
		case QUOTATION:
			subQuery.append(" AND ").append(CommandDAO.COLUMN_IS_QUOTATION).append(" = 1");
			break;
			
		default: break;		
		}
		
		Cursor cursor = null;
		
		StringBuilder priceSinceTaxSum = new StringBuilder();
		priceSinceTaxSum.append("SELECT SUM((case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ")
		.append(" - (case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ").append(" * L.").append(COLUMN_LINE_DISCOUNT).append(" / 100.0)) * L.").append(COLUMN_LINE_QUANTITY).append(") as priceWithoutTax, ");

		StringBuilder priceWithTaxSum = new StringBuilder();
		// Here tax is applied line by line inside the sum, because lines of many products fall
		// into one ungrouped row.
		priceWithTaxSum.append("SUM((case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ")
									.append(" - (case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ").append(" * L.").append(COLUMN_LINE_DISCOUNT).append(" / 100.0)) * L.").append(COLUMN_LINE_QUANTITY)			
											.append(" * ((100.0 + P.").append(ProductDAO.COLUMN_PRODUCT_TAX).append(") / 100.0)) as priceWithTax, ");

		StringBuilder totalRebateSum = new StringBuilder();
		totalRebateSum.append("SUM((case when ifnull(L.").append(COLUMN_LINE_NEW_PRICE).append(", -1) < 0 then  P.").append(ProductDAO.COLUMN_PRODUCT_PRICE).append(" else L.").append(COLUMN_LINE_NEW_PRICE).append(" end ")
									.append(" * L.").append(COLUMN_LINE_DISCOUNT).append(" / 100.0) * L.").append(COLUMN_LINE_QUANTITY).append(") as totalRebate ");

		StringBuilder sqlRequest = new StringBuilder();
		// The subquery returns the matching command ids and IN limits the lines to those commands;
		// with no GROUP BY the aggregate yields a single row.
		sqlRequest.append(priceSinceTaxSum).append(priceWithTaxSum).append(totalRebateSum)
								.append("FROM ").append(TABLE_NAME).append(" L").append(SQL_SEPARATOR).append(ProductDAO.TABLE_NAME).append(" P ")
								.append("WHERE P.").append(ProductDAO.COLUMN_ID).append(" = L.").append(CommandLineDAO.COLUMN_LINE_PRODUCT_ID)
														.append(SQL_AND ).append("L.").append(COLUMN_LINE_COMMAND_ID).append(" IN (").append(subQuery.toString()).append(")");
		// Logs the full SQL text at debug level under an empty tag.
		Log.d("", sqlRequest.toString());
		cursor = db.rawQuery(sqlRequest.toString(), null);
		
		if (cursor != null ) {
			double priceWithoutTaxSum = 0;
			double priceWithTaxSumValue = 0;
			double totalRebateSumValue = 0;
			try {
				// Only the first row is read, since the query has no grouping; price stays null
				// when there is no row.
				if (cursor.moveToFirst()) {
					priceWithoutTaxSum = cursor.getDouble(0);
					priceWithTaxSumValue = cursor.getDouble(1);
					totalRebateSumValue = cursor.getDouble(2);

					price = new Price(priceWithoutTaxSum, priceWithTaxSumValue, totalRebateSumValue);
				}
			}
			finally {
				cursor.close();
			}
		}
		
		return price;
	}
}
