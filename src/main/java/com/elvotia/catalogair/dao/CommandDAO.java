package com.elvotia.catalogair.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.helpers.ArrayUtils;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.DocumentStatusEnum;
import com.elvotia.catalogair.models.OrderListFilterEnum;
import com.elvotia.catalogair.models.Price;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteConstraintException;

/**
 * DAO de la classe Command
 *
 * @see Command
 */
public class CommandDAO extends AbstractDAO<Command> {
    /** Nom de la table Command */
    public static final String TABLE_COMMAND = "command";
    /** Noms sous lesquels CommandLineDAO lit la table et ses champs */
    public static final String TABLE_NAME = TABLE_COMMAND;

    /** Champ correspondant */
    public static final String COLUMN_COMMAND_IS_QUOTATION = "is_quotation";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_IS_CURRENT_BASKET = "is_current_basket";
    public static final String COLUMN_IS_QUOTATION = COLUMN_COMMAND_IS_QUOTATION;
    public static final String COLUMN_IS_CURRENT_BASKET = COLUMN_COMMAND_IS_CURRENT_BASKET;
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_DATE = "date";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_ORDER_ID = "order_id";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_DISCOUNT = "discount";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_CURRENCY = "currency";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_COMPANY = "company";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_SIGNATURE = "signature";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_NAME = "name";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_EMAIL = "email";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_ADDRESS = "address";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_COMMENT = "comment";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_IS_SENT = "is_sent";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_GLOBAL_STATUS = "global_status";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_TOS_FILE_PATH = "tos_file_path";
    /** Champ correspondant */
    public static final String COLUMN_COMMAND_DELIVERY_DATE = "delivery_date";

    /**
     * Instance unique de la classe
     */
    private static CommandDAO instance = null;

    /**
     * Verrou utilisé lors de la création de l'instance unique
     */
    private static final Object lock = new Object();

    /**
     * Ordre par défaut si aucun autre n'est précisé
     */
    private static final String DEFAULT_ORDER_CLAUSE = COLUMN_ID + " ASC";

    /** Ensemble des colonnes spécifiques à la table Command */
    public static final String[] SPECIFIC_COLUMNS = { COLUMN_COMMAND_DATE, COLUMN_COMMAND_ORDER_ID, COLUMN_COMMAND_DISCOUNT,
        COLUMN_COMMAND_CURRENCY, COLUMN_COMMAND_COMPANY, COLUMN_COMMAND_SIGNATURE
        , COLUMN_COMMAND_IS_QUOTATION, COLUMN_COMMAND_IS_CURRENT_BASKET, COLUMN_COMMAND_NAME
        , COLUMN_COMMAND_EMAIL, COLUMN_COMMAND_ADDRESS, COLUMN_COMMAND_COMMENT, COLUMN_COMMAND_IS_SENT
	    , COLUMN_COMMAND_GLOBAL_STATUS, COLUMN_COMMAND_TOS_FILE_PATH, COLUMN_COMMAND_DELIVERY_DATE };

	/** Noms des colonnes (utilisées pour les requêtes select) */
    public static final String[] COLUMNS = ArrayUtils.addAll(ABSTRACT_COLUMNS, SPECIFIC_COLUMNS);

	/**
	 * Requête de création de la table
	 */
    public static final String CREATE_COMMAND_TABLE = "CREATE TABLE " + TABLE_COMMAND + " (" + CREATE_DEFAULT_COLUMNS
	        + ", " + COLUMN_COMMAND_DATE + " NUMBER, " + COLUMN_COMMAND_ORDER_ID + " TEXT, "
	        + COLUMN_COMMAND_DISCOUNT + " NUMBER, " + COLUMN_COMMAND_CURRENCY + " TEXT, "
	        + COLUMN_COMMAND_COMPANY + " TEXT, " + COLUMN_COMMAND_SIGNATURE + " TEXT, "
	        + COLUMN_COMMAND_IS_QUOTATION + " NUMBER, " + COLUMN_COMMAND_IS_CURRENT_BASKET
            + " NUMBER, " + COLUMN_COMMAND_NAME + " TEXT, " + COLUMN_COMMAND_EMAIL
	        + " TEXT, " + COLUMN_COMMAND_ADDRESS + " TEXT, " + COLUMN_COMMAND_COMMENT
            + " TEXT, " + COLUMN_COMMAND_IS_SENT + " INTEGER, " + COLUMN_COMMAND_GLOBAL_STATUS
	        + " INTEGER, " + COLUMN_COMMAND_TOS_FILE_PATH + " TEXT, "
	        + COLUMN_COMMAND_DELIVERY_DATE + " NUMBER)";

    /** Nom du champ du numéro de commande dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_COMMAND_NUMBER = "Num";
    /** Nom du champ de la date dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_DATE = "Date";
    /** Nom du champ du prix sans taxe dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_PRICE_WITHOUT_TAX = "TOTALHT";
    /** Nom du champ du prix avec taxe dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_PRICE_WITH_TAX = "TOTALTTC";
    /** Nom du champ de la devise dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_CURRENCY = "CURRENCY";
    /** Nom du champ de la taxe dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_TAX = "TAX";
    /** Nom du champ de la réduction dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_DISCOUNT = "REDUCTION";
    /** Nom du champ de la société dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_COMPANY = "COMPANY";
    /** Nom du champ de la signature dans les documents importés */
    public static final String STRUCTURE_FIELD_SYSTEM_NAME_SIGNATURE = "SIGN";

    /** Requête ajoutant la colonne de la date de livraison à une table existante */
	public static final String ADD_ANDROID_DELIVERY_DATE_COLUMN = "ALTER TABLE " + TABLE_COMMAND + " ADD COLUMN " + COLUMN_COMMAND_DELIVERY_DATE + " NUMBER";

    /**
	 * Constructeur
	 */
    private CommandDAO() {
    }

    /** Récupère l'instance de la classe ou la créé si elle n'existe pas */
    public static CommandDAO getInstance() {
        // Double-checked creation: the second test inside the lock stops two threads from each
        // building an instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CommandDAO();
                }
            }
        }
        return instance;
    }

    /**
     * Réinitialise l'instance de la classe
     *
     * Force la création d'une nouvelle instance au prochain appel de méthode sur cette classe
     */
    public static void reset() {
        synchronized (lock) {
            // The next getInstance builds a new DAO, which picks up the application's database at
            // that moment.
            instance = null;
        }
    }

    @Override
    protected String getCreateTableQuery() {
        return CREATE_COMMAND_TABLE;
    }

    @Override
    public void insert(Command data) {
        if (data != null) {
            ContentValues values = new ContentValues();

            if (TextUtils.isEmpty(data.getUuid())) {
                setRandomUUID(data);
            }

            mapCommandToContentValues(data, values);

            try {
                // The generated row id is written back to the object; a constraint failure is
                // ignored, so the id keeps its previous value, -1 for a new command.
                data.setId(db.insertOrThrow(getTableName(), null, values));
            } catch (SQLiteConstraintException exception) {}
        }
    }

    /**
     * Converti un objet de type java en de type ContentValues
     *
     * @param data Objet à convertir
     * @param dest Map vers laquelle les champs correspondant à l'objet vont être placé
     */
    private void mapCommandToContentValues(Command data, ContentValues dest) {
        if ((data != null) && (dest != null)) {
            // The local _id and remote_id columns are never written here; SQLite assigns _id on
            // insert.
            dest.put(COLUMN_UUID, data.getUuid());
            dest.put(COLUMN_LAST_UPDATE, data.getLastUpdateDate());

            dest.put(COLUMN_COMMAND_DATE, data.getDate());
            dest.put(COLUMN_COMMAND_ORDER_ID, data.getOrderId());
            dest.put(COLUMN_COMMAND_COMPANY, data.getCompany());
            dest.put(COLUMN_COMMAND_CURRENCY, data.getCurrency());
            dest.put(COLUMN_COMMAND_DISCOUNT, data.getDiscount());
            dest.put(COLUMN_COMMAND_SIGNATURE, data.getSignatureFileName());
            dest.put(COLUMN_COMMAND_IS_QUOTATION, data.isQuotation() ? 1 : 0);
            dest.put(COLUMN_COMMAND_IS_CURRENT_BASKET, data.isCurrentBasket() ? 1 : 0);
            dest.put(COLUMN_COMMAND_NAME, data.getName());
            dest.put(COLUMN_COMMAND_EMAIL, data.getEmail());
            dest.put(COLUMN_COMMAND_ADDRESS, data.getAddress());
            dest.put(COLUMN_COMMAND_COMMENT, data.getComment());
            dest.put(COLUMN_COMMAND_IS_SENT, data.isSent() ? 1 : 0);
            // The status is stored as its enum ordinal, so reordering the enum changes the meaning
            // of saved rows.
            dest.put(COLUMN_COMMAND_GLOBAL_STATUS, data.getGlobalStatus().ordinal());
            dest.put(COLUMN_COMMAND_TOS_FILE_PATH, data.getTosFilePath());
            dest.put(COLUMN_COMMAND_DELIVERY_DATE, data.getDeliveryDate());
        }
    }

    public boolean update(Command command) {
        boolean res = false;

        if (command != null) {
            // An unsaved command, id -1, is inserted instead; res is true once it has an id.
            if(command.getId() == -1) {
                // Goes through the list insert so a missing uuid is filled and the write is in a
                // transaction.
                insert(Collections.singletonList(command));
                res = command.getId() != -1;
            } else {
                ContentValues values = new ContentValues();
                mapCommandToContentValues(command, values);
                res = db.update(getTableName(), values, COLUMN_ID + " = ?", new String[]{String.valueOf(command.getId())}) > 0;
            }
        }
        return res;
    }

    @Override
    protected String getTableName() {
        return TABLE_COMMAND;
    }

    @Override
    public Command getFromCursor(Cursor cursor, boolean closeCursor) {
        Command command = null;

        if ((cursor != null) && !cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            String uuid = cursor.getString(cursor.getColumnIndex(COLUMN_UUID));
            String lastUpdate = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATE));
            String remoteId = cursor.getString(cursor.getColumnIndex(COLUMN_REMOTE_ID));

            command = new Command(id, uuid, remoteId, lastUpdate);
            command.setOrderId(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_ORDER_ID)));
            command.setCompany(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_COMPANY)));
            command.setCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_CURRENCY)));
            command.setSignatureFileName(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_SIGNATURE)));
            command.setDiscount(cursor.getDouble(cursor.getColumnIndex(COLUMN_COMMAND_DISCOUNT)));
            command.setDate(cursor.getLong(cursor.getColumnIndex(COLUMN_COMMAND_DATE)));
            // Flags are stored as 1 or 0; any value above 0 reads as true here.
            command.setQuotation(cursor.getInt(cursor.getColumnIndex(COLUMN_COMMAND_IS_QUOTATION)) > 0);
            command.setCurrentBasket(cursor.getInt(cursor.getColumnIndex(COLUMN_COMMAND_IS_CURRENT_BASKET)) > 0);
			command.setName(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_NAME)));
			command.setEmail(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_EMAIL)));
			command.setAddress(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_ADDRESS)));
			command.setComment(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_COMMENT)));
            // Unlike the other flags, only exactly 1 reads as sent.
            command.setSent(cursor.getInt(cursor.getColumnIndex(COLUMN_COMMAND_IS_SENT)) == 1);
            // Rebuilds the status from its stored ordinal; a value outside the enum throws.
            command.setGlobalStatus(DocumentStatusEnum.values()[cursor.getInt(cursor.getColumnIndex(COLUMN_COMMAND_GLOBAL_STATUS))]);
            command.setTosFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_COMMAND_TOS_FILE_PATH)));
            command.setDeliveryDate(cursor.getLong(cursor.getColumnIndex(COLUMN_COMMAND_DELIVERY_DATE)));

            // Closes the cursor only when asked, after every column has been read.
            if (closeCursor) {
                cursor.close();
            }
        }
        return command;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getTableColumns() {
        return COLUMNS;
    }

    @Override
    public String getDefaultOrderClause() {
        return DEFAULT_ORDER_CLAUSE;
    }

    /**
     * Récupère l'identifiant de la commande actuellement en cours d'utilisation sur l'application
     *
     * @return L'identifiant de cette commande ou -1 si aucune n'a été trouvée
     */
    public long getCurrentCommandId() {
        // Stays -1 when the query fails, for example when no command is the current basket.
        long id = -1;
        StringBuilder query = new StringBuilder("SELECT ").append(COLUMN_ID)
                .append(" FROM ").append(TABLE_COMMAND).append(" WHERE ")
                .append(COLUMN_COMMAND_IS_CURRENT_BASKET).append(" = ?");

        try {
            // longForQuery reads the first column of the first row, so with several current
            // baskets only one id is returned.
            id = DatabaseUtils.longForQuery(db, query.toString(), new String[]{"1"});
        } catch (SQLException exception) {
        }
        return id;
    }

    /**
     * Libère le panier actuel
     *
     * @return le nombre de commandes mises à jour
     */
    public int resetCurrentBasket() {
        ContentValues values = new ContentValues();
        // Clears the current-basket flag on every command that has it.
        values.put(COLUMN_COMMAND_IS_CURRENT_BASKET, false);
        return db.update(getTableName(), values, COLUMN_COMMAND_IS_CURRENT_BASKET + " = ?",
                new String[]{"1"});
    }

    /**
     * Indique si une commande ne contient aucune ligne
     *
     * @param commandId identifiant de la commande
     * @return true si la commande est vide
     */
    public boolean isEmpty(long commandId) {
        // A command is empty when it has no lines, whatever their quantities.
        return (CommandLineDAO.getInstance().countLines(commandId) == 0);
    }

    /**
     * Vide le panier
     */
    public void clearCart() {
        // Uses the current command id held by the application, not one read from the database.
        CommandLineDAO.getInstance().deleteLinesByCommand(CatalogAirApplication.getInstance().getCurrentCommandId());
    }

    /**
     * Calcule le prix total du panier
     *
     * @return le prix total
     */
    public Price getCartPrice() {
        return getCommandPrice(CatalogAirApplication.getInstance().getCurrentCommandId());
    }

    /**
     * Calcule le prix d'une commande
     *
     * @param commandId identifiant de la commande
     * @return le prix total
     */
    public Price getCommandPrice(long commandId) {
        return CommandLineDAO.getInstance().getPriceByCommand(commandId);
    }

    /**
     * Obtient les lignes de commande du panier
     *
     * @return la liste des lignes de commande
     */
    public List<CommandLine> getCartLines() {
        return CommandLineDAO.getInstance().getLinesByCommand(CatalogAirApplication.getInstance().getCurrentCommandId());
    }

    /**
     * Crée une nouvelle commande
     *
     * @return l'identifiant de la nouvelle commande ou -1 si un problème est survenu lors de sa création
     */
    public long createNewCommand() {
        // -1 and null ids make this a new command; insert fills the uuid and sets the generated
        // id.
        Command command = new Command(-1, null, null, null);
        command.setCurrentBasket(true);
        insert(command);
        // Still -1 when the insert hit a constraint failure.
        return command.getId();
    }

    /**
     * Retourne la liste des commandes prêtes à être envoyées
     *
     * @return la liste des identifiants des documents à synchroniser
     */
    public List<Long> getCommandToSend() {
        // Only commands with status TO_SEND, ordered by id, oldest first.
        Cursor cursor = db.query(getTableName(), new String[] { COLUMN_ID }, COLUMN_COMMAND_GLOBAL_STATUS
                + " = ?", new String[] { String.valueOf(DocumentStatusEnum.TO_SEND.ordinal()) }, null, null
                , COLUMN_ID);

        List<Long> commandIds = new ArrayList<Long>(cursor.getCount());

        try {
            while (cursor.moveToNext()) {
                // Column 0 is the only column queried, _id.
                commandIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return commandIds;
    }

    /**
     * Retourne le nombre de produits dans le panier actuel
     *
     * @return le nombre d'éléments dans le panier, 0 sinon
     */
    public int getCurrentCartItemsNumber() {
        return CommandLineDAO.getInstance().countItemsByCommand(CatalogAirApplication.getInstance().getCurrentCommandId());
    }

    /**
     * Retourne les commandes répondant au filtre donné en entrée
     *
     * @param type le filtre à appliquer
     * @return le curseur sur les commandes, triées par date décroissante
     */
    public Cursor getByType(OrderListFilterEnum type) {
        // The current basket is never listed; the filter only adds a condition on the quotation
        // flag.
        StringBuilder whereKey = new StringBuilder(COLUMN_COMMAND_IS_CURRENT_BASKET).append(" = 0");
        switch (type) {
            case QUOTATION:
                whereKey.append(" AND ").append(COLUMN_COMMAND_IS_QUOTATION).append(" = 1");
                break;
            case ORDER:
                whereKey.append(" AND ").append(COLUMN_COMMAND_IS_QUOTATION).append(" = 0");
                break;
		// Any other filter returns quotations and orders together.
		default:
			break;

        }

        // Newest first by command date; the caller owns the cursor and must close it.
        return db.query(getTableName(), getTableColumns(), whereKey.toString(), null, null, null, COLUMN_COMMAND_DATE + " DESC");
    }

    /**
     * Supprime une commande
     *
     * @param commandId identifiant de la commande à supprimer
     * @return le nombre de ligne impacté par la suppression
     */
   	public int delete(long commandId) {
        // Lines are deleted before their command so none are left pointing at a missing command.
        CommandLineDAO.getInstance().deleteLinesByCommand(commandId);
   		// Returns 0 when no command has this id.
   		return db.delete(getTableName(), COLUMN_ID + " = ?", new String[] { String.valueOf(commandId)});
   	}
}
