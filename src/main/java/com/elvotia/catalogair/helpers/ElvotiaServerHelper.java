package com.elvotia.catalogair.helpers;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.models.Contact;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.utils.ContactXmlParser;
import com.elvotia.catalogair.utils.ProductXmlParser;
import com.elvotia.pictbase.ws.EntityManager;
import com.elvotia.pictbase.ws.ResponseInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide client of the company's server for login and catalogue sync. Requests carry the
 * last credentials given, as HTTP Basic. BASE_URL is the server: EntityManager's host, which the
 * pictbase.host setting may change.
 */
public class ElvotiaServerHelper {

    private static final String TAG = "ElvotiaServerHelper";
    private static final String UTF_8 = "UTF-8";
    private static final String WS_LIST = "/list.xml";
    private static final String WS_STRUCTURE_RELATIONS = "/structure_relations";

    public static String BASE_URL = EntityManager.DEFAULT_PICTBASE_HOST;

    private static ElvotiaServerHelper instance = null;

    private UsernamePasswordCredentials usernamePasswordCredentials;

    private ElvotiaServerHelper() {
    }

    public static synchronized ElvotiaServerHelper getInstance() {
        if (instance == null) {
            instance = new ElvotiaServerHelper();
        }
        return instance;
    }

    public static String getDocumentSubmissionUrl() {
        return BASE_URL + WebServiceHelper.WEBSERVICE_V1 + WebServiceHelper.WS_SUBMISSIONS;
    }

    public static String getStructureRelationSubmissionUrl() {
        return BASE_URL + WebServiceHelper.WEBSERVICE_V1 + WebServiceHelper.WS_UPLOAD_DOCUMENT_RELATION;
    }

    public void setUsernamePasswordCredentials(UsernamePasswordCredentials usernamePasswordCredentials) {
        this.usernamePasswordCredentials = usernamePasswordCredentials;
    }

    /**
     * @return true when the server accepts the credentials; false on refusal or network failure
     */
    public boolean isAuthenticated() {
        boolean res = false;
        try {
            byte[] response = get(BASE_URL + WebServiceHelper.WEBSERVICE_V1 + WebServiceHelper.WS_AUTHENTICATE);
            res = new ResponseInfo(new String(response, UTF_8)).isOk();
        } catch (IOException e) {
            Log.e(TAG, "Failed to authenticate", e);
        }
        return res;
    }

    public InputStream getStructureListStream() throws IOException {
        return new ByteArrayInputStream(get(BASE_URL + WebServiceHelper.WEBSERVICE_V2 + WebServiceHelper.WS_STRUCTURES + WS_LIST));
    }

    public InputStream getStructureRelationStream() throws IOException {
        return new ByteArrayInputStream(get(BASE_URL + WebServiceHelper.WEBSERVICE_V2 + WS_STRUCTURE_RELATIONS + WS_LIST));
    }

    /**
     * One page of contacts, from the offset startIndex; incremental only asks for the contacts
     * changed after lastSyncDate.
     */
    public List<Contact> getContactList(long structureRemoteId, int startIndex, int pageSize, String lastSyncDate, boolean incremental)
            throws IOException, XmlPullParserException {
        byte[] page = get(getDocumentListUrl(structureRemoteId, startIndex, pageSize, lastSyncDate, incremental));
        return new ContactXmlParser().parse(new ByteArrayInputStream(page));
    }

    /**
     * One page of products, like getContactList. Image fields end as local paths: downloaded there
     * with withImages, otherwise the path of an earlier download. Sends the progress of the page.
     */
    public List<Product> getProductList(long structureRemoteId, int startIndex, int pageSize, boolean withImages, String lastSyncDate,
            boolean incremental, List<String> validProductFields) throws IOException, XmlPullParserException {
        byte[] page = get(getDocumentListUrl(structureRemoteId, startIndex, pageSize, lastSyncDate, incremental));
        List<Product> products = new ProductXmlParser().parse(new ByteArrayInputStream(page), validProductFields);

        int pictureNb = 0;
        List<String> imageFields = ProductStructureDAO.getInstance().getProductStructureImageFieldNames();
        if (imageFields != null) {
            for (Product product : products) {
                for (String imageField : imageFields) {
                    String url = product.getExtraFields().get(imageField);
                    if (!TextUtils.isEmpty(url)) {
                        String path = getImagePath(url);
                        if (withImages && downloadFile(url, path)) {
                            pictureNb++;
                        }
                        product.addExtraFields(imageField, path);
                    }
                }
            }
        }

        BroadcastHelper.notifyCatalogSynchroProgress(CatalogAirApplication.getInstance(), products.size(), getTotal(page), pictureNb);
        return products;
    }

    /**
     * Local path of a remote image: the images folder, the login and the file name, e.g.
     * "login_logo.png" for the logo.
     */
    public String getImagePath(String url) {
        String login = usernamePasswordCredentials == null ? null : usernamePasswordCredentials.getUserName();
        return getPathImages() + File.separator + login + "_" + FileUtils.extractFileName(url);
    }

    /**
     * @return true when the file was stored at path
     */
    public boolean downloadFile(String url, String path) {
        boolean res = false;
        FileOutputStream out = null;
        try {
            byte[] file = get(url);
            out = new FileOutputStream(path);
            out.write(file);
            res = true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to download " + url, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return res;
    }

    /**
     * The images folder (signatures, logo, product images), created if needed; no trailing
     * separator.
     */
    public String getPathImages() {
        File folder = new File(EnvironmentHelper.IMAGE_STORAGE_FOLDER);
        folder.mkdirs();
        return folder.getPath();
    }

    private static String getDocumentListUrl(long structureRemoteId, int startIndex, int pageSize, String lastSyncDate, boolean incremental)
            throws IOException {
        String url = BASE_URL + WebServiceHelper.WEBSERVICE_V2 + WebServiceHelper.WS_GET_DOCUMENTS + "?startIndex=" + startIndex
                + "&pageSize=" + pageSize + "&structureId=" + structureRemoteId;
        if (incremental) {
            url += "&" + WebServiceHelper.LAST_STRUCTURE_SYNC_TIMESTAMP + "=" + URLEncoder.encode(lastSyncDate, UTF_8);
        }
        return url;
    }

    /**
     * @return the total attribute of the list's root
     */
    private static int getTotal(byte[] page) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(page), null);
        parser.nextTag();
        return Integer.parseInt(parser.getAttributeValue(null, "total"));
    }

    /**
     * GET with the credentials, if any; the whole answer, unzipped.
     *
     * @throws IOException on network failure or an answer other than 200
     */
    private byte[] get(String url) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(url);
            NetworkHelper.setHttpURLConnectionParameter(httpClient, httpGet);
            if (usernamePasswordCredentials != null) {
                httpGet.setHeader(BasicScheme.authenticate(usernamePasswordCredentials, UTF_8, false));
            }
            HttpResponse response = httpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new IOException(response.getStatusLine().getReasonPhrase() + " (returned code: " + status + ")");
            }
            return IOUtils.toByteArray(NetworkHelper.handleStreamEncoding(response.getEntity()));
        } catch (ProtocolException e) {
            throw new IOException(e);
        } finally {
            NetworkHelper.safelyCloseHttpClient(httpClient);
        }
    }
}
