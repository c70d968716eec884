package com.elvotia.catalogair.dao;

import android.database.Cursor;
import android.text.TextUtils;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.models.AbstractDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Classe mère de tous les DAO de l'application
 */
public abstract class AbstractDAO<T extends AbstractDocument> {
	/** Base de données unique de l'application */	
	protected final SQLiteDatabase db;
	
	/** Identifiant d'un document */
	public static final String COLUMN_ID = "_id";
	/** Identifiant du document côté serveur */
	public static final String COLUMN_REMOTE_ID = "remote_id";
	/** Identifiant du document côté mobile */
	public static final String COLUMN_UUID = "uuid";
	/** Heure de la dernière récupération du document */
	public static final String COLUMN_LAST_UPDATE = "last_update";
	
	/**
	 * Ensemble des colonnes par défaut pour chaque table de la base de données
	 */
	public static final String[] ABSTRACT_COLUMNS = { COLUMN_ID, COLUMN_LAST_UPDATE, COLUMN_REMOTE_ID, COLUMN_UUID };

	/** Champs à ajouter automatiquement lors de la création d'une table */
	protected static final String CREATE_DEFAULT_COLUMNS = new StringBuilder(COLUMN_ID)
	        .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
	        .append(COLUMN_LAST_UPDATE).append(" NUMBER, ").append(COLUMN_REMOTE_ID)
	        .append(" NUMBER, ").append(COLUMN_UUID).append(" TEXT ").toString();

	/** Morceaux de requêtes SQL partagés par les DAO */
	public static final String CREATE_TABLE = "CREATE TABLE ";
	public static final String SQL_SPACE = " ";
	public static final String SQL_BEGIN_SUB_REQUEST = "(";
	public static final String SQL_END_SUB_REQUEST = ")";
	public static final String SQL_SEPARATOR = ", ";
	public static final String SQL_NUMBER = " NUMBER";
	public static final String SQL_INTEGER = " INTEGER";
	public static final String SQL_TEXT = " TEXT";
	/** Comparaison à un argument lié ("?") */
	public static final String ANDROID_ARGUMENT = " = ?";
	public static final String SQL_ARGUMENT = " = ?";
	public static final String SQL_AND = " AND ";
	public static final String SQL_OR = " OR ";
	public static final String COLLATE_NOCASE = " COLLATE NOCASE";
	public static final String ASC = " ASC";
	public static final String COLUMN_ARGUMENTS_SEPARATOR = ", ";
	public static final String LIKE_SQL_ARGUMENT_DELIMITER = "%";

	/**
	 * Constructeur
	 * La base de données est partagée entre tous les DAO de l'application
	 */
	public AbstractDAO() {
		// Every DAO shares the one database held by the application, so the application must open
		// it before any DAO is built.
		this.db = CatalogAirApplication.getInstance().getDb();
	}
	
	/**
	 * Retourne la requête qui permet de créer une table
	 * 
	 * @return La requête de création
	 */
	protected abstract String getCreateTableQuery();
		
	/**
	 * Enregistre une liste dans la base de données
	 * 
	 * @param list la liste
	 */
	public void insert(List<T> list) {
        // A null list does nothing; otherwise all rows are written in a single transaction.
        if (list != null) {
            db.beginTransaction();
            try {
	            for (T data : list) {
	            	if (TextUtils.isEmpty(data.getUuid())) {
	            		// Documents without a uuid get a random one before the subclass insert
	            		// runs.
	            		setRandomUUID(data);
	            	}

                    insert(data);
	            }
	            // Only reached when every insert returns without throwing; otherwise
	            // endTransaction rolls back the whole list.
	            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
		}
	}

    /**
     * Enregistre un élément dans la base de données
     *
     * @param element l'élément à enregistrer
     */
    protected abstract void insert(T element);

    /**
     * Attribue un uuid aléatoire à un document
     *
     * @param data le document à traiter
     */
    protected void setRandomUUID(T data) {
        if (data != null) {
            data.setUuid(UUID.randomUUID().toString());
        }
    }

	/**
	 * Retourne le nom de la table
	 * 
	 * @return le nom de la table
	 */
	protected abstract String getTableName();
	
	/**
	 * Retourne un objet d'un certain type correspondant à une ligne d'un curseur
	 * 
	 * @param cursor Le curseur
	 * @param close indique s'il faut fermer le curseur après lecture
	 * @return l'objet spécifique rempli
	 */
	public abstract T getFromCursor(Cursor cursor, boolean close);

	/**
	 * Recherche un élément à partir de son identifiant unique
	 * 
	 * @param id l'identifiant de l'objet recherché
	 * @return l'objet correspondant ou null si aucun n'a été trouvé
	 */
    public T getById(long id) {
        T data = null;
		// -1 marks an unsaved document, so it returns null without querying.
		if (id != -1) {
	        Cursor cursor = null;
	        try {
	        	cursor = db.query(getTableName(), getTableColumns(), COLUMN_ID + " = ?", new String[] {String.valueOf(id)}
	        			, null, null, null);
	        	if (cursor != null && cursor.moveToFirst()) {
	        		// The cursor is closed in the finally block, so the row is read without asking
	        		// getFromCursor to close it.
	        		data = getFromCursor(cursor, false);
	        	}
	        }
	        finally {
	        	if (cursor != null) {
	        		cursor.close();
	        	}
	        }
		}
        return data;
	}
	
	/**
	 * Retourne un curseur sur la table de l'objet
	 * 
	 * @return le curseur
	 */
	public Cursor getAllAsCursor() {
		// The caller owns the returned cursor and must close it.
		return db.query(getTableName(), getTableColumns(), null, null, null, null, getDefaultOrderClause());
	}

	/**
	 * Convertit les lignes restantes d'un curseur en liste d'éléments spécifiques
	 *
	 * @param cursor le curseur à parcourir
	 * @return la liste éventuellement remplie
	 */
	public List<T> asList(final Cursor cursor) {
        List<T> data = new ArrayList<T>();

        if (cursor != null) {
            // Starts from the cursor's current position, so rows already passed are skipped; the
            // cursor is left open.
            while (cursor.moveToNext()) {
                data.add(getFromCursor(cursor, false));
            }
        }
        return data;
	}

	/**
	 * Déclenche la création de la table correspondante à un objet
	 */
	public void createTable() {
		db.execSQL(getCreateTableQuery());
	}

	/**
	 * Détruit la table d'un objet et tous les documents mémorisés
	 */
	public void dropTable() {
		try {
			// Failure, for example a missing table, is ignored.
			db.execSQL("drop table " + getTableName());
		} catch (SQLException exception) {}
	}

	/**
	 * Colonnes à retourner
	 *
	 * @return les colonnes pour faire une requête SQL
	 */
	public abstract String[] getTableColumns();

	/**
	 * Retourne l'éventuel tri par défaut des documents d'une table 
	 * 
	 * @return l'expression de tri des documents de la table
	 */
	public abstract String getDefaultOrderClause();

	/** Regarde si la table a du contenu. */
	public boolean hasContent() {
        boolean hasContent;
		try {
            // Any database error counts as an empty table.
            hasContent = DatabaseUtils.queryNumEntries(db, getTableName()) > 0;
		} catch (SQLException exception) {
            hasContent = false;
        }
		return hasContent;
	}
}
