/*
 * Lazily loads and caches, in one process-wide instance, the structure and relation lists fetched
 * from the server and the image and attached-file field names read through ProductStructureDAO.
 * Callers set credentials and an optional error listener first. Each server loader passes the
 * credentials to the shared server helper, parses the returned XML stream, and on a parse or I/O
 * failure logs the error, notifies the listener and returns null. A built list stays cached, so
 * later calls skip the server or database until removeInstance empties the lists and drops the
 * instance.
 */
package com.elvotia.catalogair.helpers;

import android.util.Log;

import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.models.Relation;
import com.elvotia.catalogair.models.Structure;
import com.elvotia.catalogair.services.ImportService;
import com.elvotia.catalogair.utils.StructureFieldParser;
import com.elvotia.catalogair.utils.StructureRelationParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.xmlpull.v1.XmlPullParserException;

public class StructureHelper {

    // ----------------------------------------------------------------------------------------------------------------------------
    // Variables
    // ----------------------------------------------------------------------------------------------------------------------------

    // Constantes
    private static final String TAG = "StructureHelper";

    // Variables statiques
    private static StructureHelper structureHelper = null;

    // Variables d'instance
    private ImportService.OnErrorListener onErrorListener;
    /**
     * Null means not loaded yet; a failed fetch or a missing stream leaves it null, so the next
     * call to the getter retries.
     */
    private List<Structure> structureList;
    /**
     * Same lazy rule as structureList, filled from the relation stream.
     */
    private List<Relation> relationList;
    /**
     * Unlike the server lists, this list is created before the query, so once built it stays
     * cached even when empty.
     */
    private List<String> productStructureImageFields;
    private List<String> productAttachedFileFields;
    /**
     * Handed to ElvotiaServerHelper before each server load; changing it does not refresh lists
     * that are already cached.
     */
    private UsernamePasswordCredentials usernamePasswordCredentials;

    // ----------------------------------------------------------------------------------------------------------------------------
    // Méthodes statiques
    // ----------------------------------------------------------------------------------------------------------------------------
    public static StructureHelper getInstance() {

        // Static instance
        if (structureHelper == null) {
            structureHelper = new StructureHelper();
        }

        // Valeur de retour
        return structureHelper;
    }

    /**
     * The next getInstance builds a fresh helper with no listener and no credentials, so both must
     * be set again.
     */
    public static void removeInstance() {

        // Effectue le nettoyage avant de supprimer l'instance
        if (structureHelper != null) {
            // Empties the lists in place before dropping the reference, so a caller still holding
            // one of them sees it emptied.
            structureHelper.remove();
            structureHelper = null;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // Méthodes privées
    // ----------------------------------------------------------------------------------------------------------------------------
    private StructureHelper() {
    }

    private void remove() {

        // Nettoyage
        if (structureList != null) {
            structureList.clear();
        }
        if (relationList != null)
        {
            relationList.clear();
        }
        if (productStructureImageFields != null) {
            productStructureImageFields.clear();
        }
        if (productAttachedFileFields != null) {
            productAttachedFileFields.clear();
        }
        // Nulling these lists makes their getters reload them on this instance.
        structureList = null;
        productStructureImageFields = null;
        productAttachedFileFields = null;
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // Listener lors d'un erreur
    // ----------------------------------------------------------------------------------------------------------------------------
    public void setOnErrorListener(ImportService.OnErrorListener onErrorListener) {
        // Replaces any earlier listener; null turns off error reporting, leaving only the log.
        this.onErrorListener = onErrorListener;
    }

    private void setError(Exception e) {

        // Appellle le onErrorListener s'il est différent de null
        if (onErrorListener != null) {
            // Receives the XmlPullParserException or IOException caught by a loader, on the
            // loader's thread.
            onErrorListener.onError(e);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // Identifications pour la liste de la structure
    // ----------------------------------------------------------------------------------------------------------------------------
    public void setUsernamePasswordCredentials(UsernamePasswordCredentials usernamePasswordCredentials) {
        // Must be set before the first list load, since the loaders pass it to the server helper
        // only when they fetch.
        this.usernamePasswordCredentials = usernamePasswordCredentials;
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // Getter
    // ----------------------------------------------------------------------------------------------------------------------------
    public List<Structure> getStructureList() {


        // Si la liste des structures n'est pas chargé
        if (structureList == null) {

            // Variables
            InputStream structureListInputStream = null;

            // Try-catch principal
            try {

                // Variables du try-catch
                StructureFieldParser structureFieldParser = new StructureFieldParser();
                // The server helper is shared, so setting credentials here also changes them for
                // its other callers.
                ElvotiaServerHelper elvotiaServerHelper = ElvotiaServerHelper.getInstance();

                // Spécifie les identifiants avant d'appeler le serveur
                elvotiaServerHelper.setUsernamePasswordCredentials(usernamePasswordCredentials);

                // Liste des structures
                structureListInputStream = elvotiaServerHelper.getStructureListStream();
                // A null stream leaves the list null without reporting an error, and the next call
                // retries.
                if (structureListInputStream != null) {
                    // Parsing finishes before the finally block closes the stream; closeQuietly
                    // also accepts a null stream.
                    structureList = structureFieldParser.parse(structureListInputStream);
                }
            } catch (XmlPullParserException e) {
                // On failure the list stays null and this call returns null.
                Log.e(TAG, "Failed to getStructureList()", e);
                setError(e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to getStructureList()", e);
                setError(e);
            } finally {
                // Fermeture des streams
                IOUtils.closeQuietly(structureListInputStream);
            }
        }

        // Valeur de retour
        return structureList;
    }


    /**
     * Same flow as getStructureList, but with the relation stream and parser.
     */
    public List<Relation> getStructureRelationList() {

        if (relationList == null) {

            // Variables
            InputStream structureRelationListInputStream = null;

            // Try-catch principal
            try {

                // Variables du try-catch
                StructureRelationParser structureRelationParser = new StructureRelationParser();
                ElvotiaServerHelper elvotiaServerHelper = ElvotiaServerHelper.getInstance();

                // Spécifie les identifiants avant d'appeler le serveur
                elvotiaServerHelper.setUsernamePasswordCredentials(usernamePasswordCredentials);

                // Liste des relations
                structureRelationListInputStream = elvotiaServerHelper.getStructureRelationStream();
                if (structureRelationListInputStream != null) {
                    relationList = structureRelationParser.parse(structureRelationListInputStream);
                }
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Failed to getStructureList()", e);
                setError(e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to getStructureList()", e);
                setError(e);
            } finally {
                // Fermeture des streams
                IOUtils.closeQuietly(structureRelationListInputStream);
            }
        }

        // Valeur de retour
        return relationList;
    }

    public List<String> getProductStructureImageFields() {

        // The list is assigned before the DAO call, so a null result from the DAO leaves an empty
        // list that is never queried again.
        if (productStructureImageFields == null) {

            // Instanciation de la structure image
            productStructureImageFields = new ArrayList<String>();

            // Recherche l'ensemble des noms de champs de type 'Image'
            List<String> imageFieldNames = ProductStructureDAO.getInstance().getProductStructureImageFieldNames();

            // Vérification que la liste n'est pas null avant d'ajouter ces images dans la liste
            if (imageFieldNames != null) {
                // Names are copied one by one into this helper's own list, so later changes to the
                // DAO's list do not reach it.
                for (String imageFieldName : imageFieldNames) {
                    productStructureImageFields.add(imageFieldName);
                }
            }
        }

        // Valeur de retour
        return productStructureImageFields;
    }

    public List<String> getProductAttachedFileFields() {

        // Same rule as getProductStructureImageFields, for attached-file field names.
        if (productAttachedFileFields == null) {

            // Instanciation de la liste des fichiers joints
            productAttachedFileFields = new ArrayList<String>();

            // Recherche l'ensemble des noms de champs de type fichier joint
            List<String> attachedFileFieldNames = ProductStructureDAO.getInstance().getProductAttachedFileFieldNames();

            // Vérification que la liste n'est pas null avant d'ajouter ces champs dans la liste
            if (attachedFileFieldNames != null) {
                for (String attachedFileFieldName : attachedFileFieldNames) {
                    productAttachedFileFields.add(attachedFileFieldName);
                }
            }
        }

        // Valeur de retour
        return productAttachedFileFields;
    }

}
