/*
 * Uploads one stored command and its lines to the server as multipart form posts, then marks the
 * command as sent. perform posts each unsent line, then the command if unsent, then one relation
 * post per line linking the command uid to the line uid. Only when every step succeeded does it
 * set the global status to SENT and save it. Each post is built in the same order: common version,
 * login, device, locale and phone parameters, then the submission header, then numbered submission
 * items whose names and types come from structure fields looked up by system name. Sent flags are
 * saved after each accepted post, so a later run skips what the server already took.
 */
package com.elvotia.catalogair.services.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.dao.RelationDAO;
import com.elvotia.catalogair.dao.StructureDAO;
import com.elvotia.catalogair.dao.StructureFieldDAO;
import com.elvotia.catalogair.data.FieldType;
import com.elvotia.catalogair.helpers.AuthDBHelper;
import com.elvotia.catalogair.helpers.ElvotiaServerHelper;
import com.elvotia.catalogair.helpers.EnvironmentHelper;
import com.elvotia.catalogair.helpers.FileUtils;
import com.elvotia.catalogair.helpers.StructureFieldHelper;
import com.elvotia.catalogair.helpers.WebServiceHelper;
import com.elvotia.catalogair.models.AbstractDocument;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.DocumentStatusEnum;
import com.elvotia.catalogair.models.Price;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.models.Relation;
import com.elvotia.catalogair.models.Structure;
import com.elvotia.catalogair.models.StructureField;
import com.elvotia.catalogair.utils.MultipartPost;
import com.elvotia.pictbase.ws.PostParameter;
import com.elvotia.pictbase.ws.ResponseInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Task keyed by a command id. An id of -1 means there is nothing to send, and perform returns true
 * without any work.
 */
public class CommandSendTask implements Task<Long> {

    /**
     * Used for blank latitude, longitude and list ids, and for the photo key when no image file is
     * attached.
     */
    private static final String EMPTY = "";

    StructureFieldDAO structureFieldDAO;

    private final String TAG = "CommandSendTask";

    private final SQLiteDatabase db;
    /**
     * Used only to read the last login for the common parameters.
     */
    private final Context context;

    public CommandSendTask(final Context context) {
        db = CatalogAirApplication.getInstance().getDb();
        this.context = context;
    }

    @Override
    public boolean perform(final Long commandId) {
        // Starts true, and each step ANDs its result into it, so any failure makes the whole run
        // return false.
        boolean res = true;

        // A null id would throw here when unboxed, so callers pass -1 rather than null for no
        // command.
        if (commandId.longValue() != -1L) {
            Command command = CommandDAO.getInstance().getById(commandId);
            List<CommandLine> commandLines = CommandLineDAO.getInstance().getLinesByCommand(commandId);

            // If the command or its line list cannot be loaded, nothing is posted and the result
            // stays true.
            if (command != null && commandLines != null) {

                // For each command line, generate and post the command line submission
                for (CommandLine commandLine : commandLines) {
                    // Lines already accepted on an earlier run are skipped, so a retry only posts
                    // what failed.
                    if (!commandLine.isSent()) {
                        res &= sendCommandLine(commandLine);
                    }
                }

                // Generate and post the command submission
                if (!command.isSent()) {
                    // The non-short-circuit &= still runs sendCommand after a line failed, so the
                    // command can be posted even when some lines were not.
                    res &= sendCommand(command);
                }

                // Generate and post the relations between the command and the lines
                if (res) {
                    // Relations link the command uid to each line uid, so they are posted only
                    // when nothing failed earlier in this run.
                    res &= sendRelation(command, commandLines);
                }

                // Update the global status of the command
                if (res) {
                    command.setGlobalStatus(DocumentStatusEnum.SENT);
                    // If this save fails, perform returns false even though every post was
                    // accepted.
                    res &= CommandDAO.getInstance().update(command);
                }
            }
        }

        return res;
    }

    /**
     * Posts the command as a master submission with the partial flag, using the COMMAND
     * structure's fields. On success it sets and saves the sent flag, and it returns false if that
     * save fails.
     */
    private boolean sendCommand(final Command command) {
        Structure structure = StructureDAO.getInstance().getStructureByType(Structure.StructureTypeEnum.COMMAND);

        ArrayList<PostParameter> params = new ArrayList<>();

        setCommonParams(params);
        setSubmissionParams(params, command, structure, true);
        setCommandParams(params, command, structure.getFields());

        boolean res = postRequest(params, ElvotiaServerHelper.getDocumentSubmissionUrl());

        if (res) {
            command.setSent(true);
            res &= CommandDAO.getInstance().update(command);
        }

        return res;
    }

    /**
     * Posts one line as a detail submission, without the partial flag, using the LINE structure's
     * fields. On success it sets and saves the line's sent flag.
     */
    private boolean sendCommandLine(final CommandLine commandLine) {
        Structure structure = StructureDAO.getInstance().getStructureByType(Structure.StructureTypeEnum.LINE);

        ArrayList<PostParameter> params = new ArrayList<>();

        setCommonParams(params);
        setSubmissionParams(params, commandLine, structure, false);
        setCommandLineParams(params, commandLine, structure.getFields());

        boolean res = postRequest(params, ElvotiaServerHelper.getDocumentSubmissionUrl());

        if (res) {
            commandLine.setSent(true);
            res &= CommandLineDAO.getInstance().update(commandLine);
        }

        return res;
    }

    /**
     * The relation record, looked up by the command structure's remote id, is shared by all
     * commands, so its sent flag is left unset: each command posts its own relations, and a
     * failure leaves the command to send so that they are posted again on the next run.
     */
    private boolean sendRelation(final Command command, final List<CommandLine> commandLines) {
        // Stays true when no relation record exists, so perform still marks the command sent after
        // the exception is logged.
        boolean res = true;

        Structure structure = StructureDAO.getInstance().getStructureByType(Structure.StructureTypeEnum.COMMAND);
        Relation relation = RelationDAO.getInstance().getRelationByMasterStructureId(structure.getRemoteId());

        // Check if a relation exist between the two structures
        if (relation == null) {
            Crashlytics.logException(new Exception("No relation beween the Command and the Lines structures!"));
        } else {
            if (!relation.isSent()) {
                for (CommandLine commandLine : commandLines) {
                    ArrayList<PostParameter> params = new ArrayList<>();

                    setCommonParams(params);
                    addParam(params, "submission_relation[structure_relation_id]", String.valueOf(relation.getRemoteId()));
                    addParam(params, "submission_relation[master_submission_uid]", command.getUuid());
                    addParam(params, "submission_relation[detail_submission_uid]", commandLine.getUuid());

                    // Every line's relation is posted even after an earlier one failed, and one
                    // failure makes the result false.
                    res &= postRequest(params, ElvotiaServerHelper.getStructureRelationSubmissionUrl());
                }
            }
        }

        return res;
    }

    /**
     * Returns true only when ResponseInfo reports the server's reply as OK. An IOException or an
     * error reply is logged to Crashlytics and gives false, so no exception reaches the caller.
     */
    private boolean postRequest(final ArrayList<PostParameter> params, final String url) {
        boolean res = false;
        MultipartPost multipartPost = new MultipartPost(params);

        try {
            String response = multipartPost.post(url);

            Log.d(TAG, "Got response from server: " + response);

            ResponseInfo respInfo = new ResponseInfo(response);
            if (respInfo.isOk()) {
                res = true;
            } else {
                Crashlytics.logException(new Exception("Failed to post submissions: "
                    + respInfo.getErrorCode() + ", " + respInfo.getErrorMessage()));
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }

        return res;
    }

    private void setSubmissionParams(final ArrayList<PostParameter> params, final AbstractDocument document,
                                     final Structure structure, final boolean isMaster) {
        // The count is the number of fields in the structure, taken before any items are added.
        addParam(params, "submission_item_count", Integer.toString(structure.getFields().size()));
        if (isMaster) {
            // Only the master document carries the partial flag.
            addParam(params, "partial", "true");
        }
        addParam(params, "submission[structure_id]", Long.toString(structure.getRemoteId()));
        addParam(params, "submission[latitude]", EMPTY);
        addParam(params, "submission[longitude]", EMPTY);
        addParam(params, "submission[uid]", document.getUuid());
        // Both timestamps take the document's last update date.
        addParam(params, "submission[submission_created_at]", document.getLastUpdateDate());
        addParam(params, "submission[submission_updated_at]", document.getLastUpdateDate());
    }

    /**
     * Adds nine items in a fixed order, numbered 1 to 9. Each item's name and type come from the
     * COMMAND structure field with the matching system name.
     */
    private void setCommandParams(final ArrayList<PostParameter> params, final Command command,
                                  final List<StructureField> structureFields) {
        int index = 1;

        // The net and gross totals come from the command's lines, aggregated by the line DAO.
        Price price = CommandLineDAO.getInstance().getPriceByCommand(command.getId());

        setSubmissionItemParams(params, String.valueOf(command.getDate()),
            StructureFieldHelper.getStructureFieldBySystemName("Date", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(command.getOrderId()),
            StructureFieldHelper.getStructureFieldBySystemName("Num", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(command.getDiscount()),
            StructureFieldHelper.getStructureFieldBySystemName("REDUCTION", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(command.getCurrency()),
            StructureFieldHelper.getStructureFieldBySystemName("CURRENCY", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(command.getSignatureFileName()),
            StructureFieldHelper.getStructureFieldBySystemName("SIGN", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(command.getCompany()),
            StructureFieldHelper.getStructureFieldBySystemName("COMPANY", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(price.getTotalWithoutTax()),
            StructureFieldHelper.getStructureFieldBySystemName("TOTALHT", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(price.getTotalWithTax()),
            StructureFieldHelper.getStructureFieldBySystemName("TOTALTTC", structureFields), index++);

        // The command-level TAX item is always sent as "0". Per-line tax goes in each line's own
        // TAX item.
        setSubmissionItemParams(params, "0",
            StructureFieldHelper.getStructureFieldBySystemName("TAX", structureFields), index++);
    }

    /**
     * Adds seven items, numbered 1 to 7: five copied from the product and the line, then two
     * computed amounts.
     */
    private void setCommandLineParams(final ArrayList<PostParameter> params, final CommandLine commandLine,
                                      final List<StructureField> structureFields) {
        int index = 1;

        // Reference, name, tax rate and catalogue price all come from the line's product.
        Product product = ProductDAO.getInstance().getById(commandLine.getProductId());

        setSubmissionItemParams(params, String.valueOf(product.getReference()),
            StructureFieldHelper.getStructureFieldBySystemName("REF", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(product.getName()),
            StructureFieldHelper.getStructureFieldBySystemName("DESIGNATION", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(product.getTax()),
            StructureFieldHelper.getStructureFieldBySystemName("TAX", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(commandLine.getQuantity()),
            StructureFieldHelper.getStructureFieldBySystemName("QTY", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(commandLine.getDiscount()),
            StructureFieldHelper.getStructureFieldBySystemName("REDUCTION", structureFields), index++);

        // Compute the line amount after discount, without and with tax
        // An edited unit price (zero or more) replaces the catalogue price, as in the cart and
        // the invoice.
        double amountHt = commandLine.getQuantity() * (commandLine.getNewPrice() >= 0 ? commandLine.getNewPrice() : product.getPrice());
        // Discount is a percentage. For example, 3 units at a catalogue price of 10 (new price
        // negative) give 30, and a discount of 10 removes 3, leaving 27.
        amountHt -= (amountHt * commandLine.getDiscount() / 100);
        // Tax is a percentage of the discounted amount. For example, a tax of 20 on 27 adds 5.4,
        // giving 32.4.
        double amountTtc = amountHt + (amountHt * product.getTax() / 100);

        setSubmissionItemParams(params, String.valueOf(amountHt),
            StructureFieldHelper.getStructureFieldBySystemName("AMOUNTHT", structureFields), index++);

        setSubmissionItemParams(params, String.valueOf(amountTtc),
            StructureFieldHelper.getStructureFieldBySystemName("AMOUNTTTC", structureFields), index++);

    }

    /**
     * Writes four keys under a prefix built from the index. For example, index 3 gives keys such
     * as "submission[submission_items_attributes][3][name]".
     */
    private void setSubmissionItemParams(final ArrayList<PostParameter> params, final String value,
                                         final StructureField structureField, final int index) {
        String submissionItemPrefix = "submission[submission_items_attributes][" + index + "]";
        FieldType fieldType = structureField.getFieldType();

        addParam(params, submissionItemPrefix + "[name]", structureField.getSystemName());
        addParam(params, submissionItemPrefix + "[value]", value);
        addParam(params, submissionItemPrefix + "[item_type]", fieldType.value());
        addParam(params, submissionItemPrefix + "[list_ids]", EMPTY);

        // Handle image submission
        if (fieldType == FieldType.IMAGE || fieldType == FieldType.SIGNATURE) {
            if (!TextUtils.isEmpty(value) && FileUtils.exists(value)) {
                File image = new File(value);
                // A zero-length file is not attached, and an empty photo value is sent instead.
                if (image.length() > 0) {
                    // Attached with a fixed JPEG content type, whatever the file holds.
                    addFileParam(params, submissionItemPrefix + "[photo]", image, "image/jpeg");
                } else {
                    addParam(params, submissionItemPrefix + "[photo]", EMPTY);
                }
            } else {
                addParam(params, submissionItemPrefix + "[photo]", EMPTY);
            }
        }
    }

    /**
     * Added first to every request: the command, each line and each relation.
     */
    private void setCommonParams(final ArrayList<PostParameter> params) {
        addParam(params, WebServiceHelper.VERSION, EnvironmentHelper.getAppVersion(CatalogAirApplication.getInstance()));
        // The PIN parameter carries the last login stored through the auth helper.
        addParam(params, WebServiceHelper.PIN, AuthDBHelper.getLastLogin(context));
        addParam(params, WebServiceHelper.DEVICE_INFO, EnvironmentHelper.getDeviceInfo());
        addParam(params, WebServiceHelper.LOCALE, EnvironmentHelper.getLocale());
        addParam(params, WebServiceHelper.PHONE_NUMBER, EnvironmentHelper.getPhoneNumber());
    }

    private void addParam(final ArrayList<PostParameter> params, final String name, final String value) {
        params.add(new PostParameter(name, value));
    }

    /**
     * Unlike addParam, it adds a file part with its own content type.
     */
    private void addFileParam(final ArrayList<PostParameter> params, final String name, final File file, final String contentType) {
        params.add(new PostParameter(name, file, contentType));
    }
}
