package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Entry point class to access to PictBase web service.
 * 
 */
public class EntityManager {
	/**
	 * These static fields are not final, so a change to them only affects managers created after
	 * it, because the roots are copied into instance fields at construction. The host comes from
	 * the pictbase.host setting (a JVM system property) when it is given.
	 */
	public static String PICTBASE_URL_PATH_PREFIX_V2 = "/rest/v2.0";
	public static String PICTBASE_URL_PATH_PREFIX_V3 = "/api/v3";
	public static String DEFAULT_PICTBASE_HOST = System.getProperty("pictbase.host", "https://www.pictbase-air.com");
		
	/**
	 * <code>URL</code> of the REST web service.
	 */
	private String pictbaseUrlV2 = (DEFAULT_PICTBASE_HOST + PICTBASE_URL_PATH_PREFIX_V2);
	/**
	 * The V3 root serves only the JSON endpoints near the end of this class; all the XML entity
	 * calls go through the V2 root.
	 */
	private String pictbaseUrlV3 = (DEFAULT_PICTBASE_HOST + PICTBASE_URL_PATH_PREFIX_V3);
	private String login;
	private String password;
	private WebMethods webMethods;

	/**
	 * The credentials are kept as given and sent with every request; nothing checks them for null
	 * or empty here.
	 */
	public EntityManager(String login, String password) {
		this.login = login;
		this.password = password;
		webMethods = new WebMethods();
	}

	/**
	 * Get URL of the web service.
	 * 
	 * @return HTTP service root url
	 */
	public String getHttpServiceRootV2() {
		return pictbaseUrlV2;
	}
	
	/**
	 * Set URL of the web service.
	 * 
	 * @param pictbaseUrl
	 *            the new service root url
	 */
	public void setHttpServiceRootV2(String pictbaseUrl) {
		pictbaseUrlV2 = pictbaseUrl.endsWith("/") ? pictbaseUrl.substring(0,
				pictbaseUrl.length() - 1) : pictbaseUrl;
	}
	/**
	 * Set URL of the web service.
	 * 
	 * @param pictbaseUrl
	 *            the new service root url
	 */
	public void setHttpServiceRootV3(String pictbaseUrl) {
		// Same normalization as for the V2 root, applied to the V3 root used by the JSON calls.
		pictbaseUrlV3 = pictbaseUrl.endsWith("/") ? pictbaseUrl.substring(0,
				pictbaseUrl.length() - 1) : pictbaseUrl;
	}
	/**
	 * Get URL of the web service.
	 * 
	 * @return HTTP service root url
	 */
	public String getHttpServiceRootV3() {
		return pictbaseUrlV3;
	}

	/**
	 * Get the login used for the requests authentication.
	 * 
	 * @return Login to use
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Get the password to used for the requests authentication.
	 * 
	 * @return Password to use
	 */
	private String getPassword() {
		return password;
	}

	/**
	 * Gets a client entity whith the given ID, from the web service.
	 * 
	 * @param clientId
	 *            Client ID
	 * 
	 * @return The corresponding <code>Client</code> instance
	 */
	public Client clientGetById(int clientId) throws IOException, URISyntaxException  {
		// The client id is formatted with %d, so a negative id is sent as it is, for example
		// "/clients/-5.xml".
		String url = String.format("%s/clients/%d.xml", getHttpServiceRootV2(),clientId);
        
		// Call the web service
		InputStream data = webMethods.getAnswer(url, this.getLogin(), this.getPassword());
		
		// Parse the xml response and fill the data of a new client
		return Client.fromXmlElement(data);
	}
	/**
	 * Get a list of clients from the webservice.
	 * 
	 * @param startIndex
	 *            Index of the first desired client (the 1st client has index 0)
	 * @param pageSize
	 *            Number of desired clients
	 * @return A <code>ClientList</code> instance containing clients and
	 *         pagination data
	 */
	public Client.ClientList clientGetList(int startIndex, int pageSize) throws IOException, URISyntaxException {
		// Generate the API URL
		String url = String.format("%s/clients/list.xml?startIndex=%d&pageSize=%d",
				getHttpServiceRootV2(), startIndex, pageSize);

		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return Client.ClientList.fromXmlElement(xmlData);
	}

	/**
	 * Inserts a new client.
	 * 
	 * @param newClient
	 *            Client to insert, clientId must not be filled
	 * 
	 * @return The created client
	 * @throws WSException
	 *             The exception thrown when an error occurred during a web
	 *             service method call
	 */
	public Client clientInsert(Client newClient) throws WSException, IOException, URISyntaxException {
		// Generate the API URL
		String url = String.format("%s/clients", getHttpServiceRootV2());

		// Serialize the client data as an xml element compatible to nass API
		String xmlData = newClient.toXmlElement();

		// Call the web service (client's creation) then handle the generated
		// answer
		InputStream createdClientXml = webMethods.postXml(url, this.getLogin(), this.getPassword(), xmlData);
		
		// Get the client from the web service answer
		return Client.fromXmlElement(createdClientXml);
	}

	/**
	 * Update a client.
	 * 
	 * @param updateClient
	 *            Client to Update, clientId must be filled
	 * 
	 * @return The updated client
	 * @throws WSException
	 *             The exception thrown when an error occurred during a web
	 *             service method call
	 */
	public Client clientUpdate(Client updateClient) throws WSException, IOException, URISyntaxException  {
		// Generate the API URL
		String url = String.format("%s/clients/%d.xml", getHttpServiceRootV2(), updateClient.getId());

		// Serialize the client data as an xml element compatible to nass API
		int id = updateClient.getId();
		// The id is hidden while serializing so that the request body carries only the editable
		// fields; the id travels in the URL instead.
		updateClient.setId(-1);
		String xmlData = updateClient.toXmlElement();
		// The id has to be restored even though the body is already built, because callers keep
		// using this object after the update.
		updateClient.setId(id);

		// Call the web service (client's update) then handle the generated
		// answer
		InputStream updatedClientXml = webMethods.putXml(url, this.getLogin(), this.getPassword(), xmlData);
		
		// Get the client from the web service answer
		return Client.fromXmlElement(updatedClientXml);
	}

	/**
	 * Delete on a client.
	 * 
	 * @param clientId
	 *            The id of the client to delete
	 * @return The deletion result (true/false)
	 */
	public boolean clientDeleteById(int clientId) {
		// Generate the API URL
		String url = String.format("%s/clients/%d.xml", getHttpServiceRootV2() , clientId);

		// Call the web service (client's deletion)
		return webMethods.delete(url, this.getLogin(), this.getPassword());
	}
	
	/**
	 * Get a list of sites for the given client id
	 * 
	 * @param startIndex Start index for response data
	 * @param pageSize   Response data page size
	 * @param clientId The id of the client to which belongs the site (0 for no filter)
	 * @return A <code>SiteList</code> instance
	 */
	public Site.SiteList siteGetList(int startIndex, int pageSize, int clientId) throws IOException, URISyntaxException  {
		// Generate the API URL
		String url = String.format("%s/sites/list.xml?startIndex=%d&pageSize=%d",
				getHttpServiceRootV2(), startIndex, pageSize);

		// A client id of 0 means every site; any other value adds the clientId filter.
		if (clientId != 0)
			url += "&clientId=" + clientId;

		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return Site.SiteList.fromXmlElement(xmlData);
	}

	/**
	 * Inserts a new site.
	 * 
	 * @param newSite
	 *            Site to insert, siteId must not be filled
	 * 
	 * @return The created site
	 * @throws WSException
	 *             The exception thrown when an error occurred during a web
	 *             service method call
	 */
	public Site siteInsert(Site newSite) throws WSException, IOException, URISyntaxException  {
		// Generate the API URL
		String url = String.format("%s/sites/", getHttpServiceRootV2());

		// Serialize the site data as an xml element compatible to nass API
		String xmlData = newSite.toXmlElement();

		// Call the web service (site's creation) then handle the generated
		// answer
		InputStream createdSiteXml = webMethods.postXml(url, this.getLogin(), this.getPassword(), xmlData);
		
		// Fill the data relative to the current site
		return Site.fromXmlElement(createdSiteXml);
	}

	/**
	 * Update the given site.
	 * 
	 * @param updateSite
	 *            Site to update
	 * 
	 * @return The updated site
	 * @throws WSException
	 *             The exception thrown when an error occurred during a web
	 *             service method call
	 */
	public Site siteUpdate(Site updateSite) throws WSException, IOException, URISyntaxException {
		// Generate the API URL
		String url = String.format("%s/sites/%d.xml", getHttpServiceRootV2(), updateSite.getId());

		// Serialize the site data as an xml element compatible to nass API
		int id = updateSite.getId();
		// Same pattern as for clients: the id is sent in the URL path, not in the body, so it is
		// set to -1 only while the XML is built.
		updateSite.setId(-1);
		String xmlData = updateSite.toXmlElement();
		// Restores the caller's id; skipping this would leave the site with id -1 after the call.
		updateSite.setId(id);

		// Call the web service (site's update) then handle the generated
		// answer
		InputStream updatedXml = webMethods.putXml(url, this.getLogin(), this.getPassword(), xmlData);
		
		// Parse the answer and return the instance
		return Site.fromXmlElement(updatedXml);
	}

	/**
	 * Delete on the given site.
	 * 
	 * @param siteId
	 *            The site id
	 * 
	 * @return The deletion result (true/false)
	 */
	public boolean siteDeleteById(int siteId)  {
		// Generate the API URL
		String url = String.format("%s/sites/%d.xml", getHttpServiceRootV2() , siteId);

		// Call the web service (site's deletion)
		return webMethods.delete(url, this.getLogin(), this.getPassword());
	}

	/**
	 * Get a structure from the given structure id
	 * 
	 * @param structureId Structure id
	 * @return A <code>Structure</code> instance
	 */
	public Structure structureGetById(int structureId)  throws IOException, URISyntaxException{
		// Generate the API URL
		String url = String.format("%s/structures/%d.xml", getHttpServiceRootV2(), structureId);

		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return Structure.fromXmlElement(xmlData);
	}

	/**
	 * Get a list of structures from the webservice.
	 * 
	 * @return A <code>StructureList</code> instance
	 */
	public Structure.StructureList structureGetList() throws IOException, URISyntaxException  {
		// Generate the API URL
		String url = String.format("%s/structures/list.xml", getHttpServiceRootV2());

		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return Structure.StructureList.fromXmlElement(xmlData);
	}

	/**
	 * Get a list of company users from the webservice.
	 * 
	 * @param startIndex Start index for response data
	 * @param pageSize   Response data page size
	 * @return A <code>CompanyUserList</code> instance containing company
	 *         users and pagination data
	 */
	public CompanyUser.CompanyUserList companyUserGetList(int startIndex, int pageSize) throws IOException, URISyntaxException  {
		// Generate the API URL
		String url = String.format("%s/company_users/list.xml?startIndex=%d&pageSize=%d",
				getHttpServiceRootV2(), startIndex, pageSize);

		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return CompanyUser.CompanyUserList.fromXmlElement(xmlData);
	}

	/**
	 * Get a list of tasks from the webservice for the given <code>startIndex</code>
	 * , <code>pageSize</code> and optionaly for a start date or a company user id.
	 * 
	 * @param startIndex Start index for response data
	 * @param pageSize   Response data page size
	 * @param startDate_after If not null, get only the tasks starting after this date
	 * @param companyUserId   Optional user id to filter the responses (if no user id
	 *                        or 0 user id, the responses are not filtered)
	 * @return A <code>TaskList</code> instance containing tasks and
	 *         pagination data
	 */
	public Task.TaskList taskGetList(int startIndex, int pageSize, String startDate_after, int companyUserId) throws IOException, URISyntaxException, ParseException {
		// Generate the API URL
		String url = String.format("%s/tasks/list.xml?startIndex=%d&pageSize=%d", 
				getHttpServiceRootV2(), startIndex, pageSize);
		
		// A null date adds no date filter at all; the query string then only has paging and,
		// optionally, the user filter.
		if (startDate_after != null) {
			// A date that cannot be read is the caller's error: its ParseException goes back, and no
			// unfiltered list is sent.
			Date taskDate = DateUtils.parseDate(startDate_after);
			// The date is parsed and formatted again before going into the query, so the server
			// receives the format DateUtils writes, whatever format the caller supplied.
			url += "&startDate_after=" + URLEncoder.encode(DateUtils.toString(taskDate), "UTF-8");
		}
		
		// A user id of 0 means no filter, so 0 can never be used to select a real user.
		if (companyUserId != 0)
			url += "&companyUserId=" + companyUserId;

		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return Task.TaskList.fromXmlElement(xmlData);
	}

	/**
	 * Inserts a new task.
	 * 
	 * @param newTask
	 *            Task to insert, taskId must not be filled
	 * 
	 * @return The created Task
	 * @throws WSException 
	 *             The exception thrown when an error occurred during a web
	 *             service method call
	 */
	public Task taskInsert(Task newTask) throws WSException, IOException, URISyntaxException {
		// Generate the API URL
		String url = String.format("%s/tasks", getHttpServiceRootV2());

		// Serialize the task data as an xml element compatible to nass API
		String newTaskXml = newTask.toXmlElement();

		// Call the web service (task's creation) then handle the generated
		// answer
		InputStream createdTaskXml = webMethods.postXml(url, this.getLogin(), this.getPassword(), newTaskXml);
		
		// Fill the data relative to the current task
		return Task.fromXmlElement(createdTaskXml);
	}

	/**
	 * Update a task.
	 * 
	 * @param updateTask
	 *            Task to Update, taskId must be filled
	 * 
	 * @return The updated task
	 * @throws WSException 
	 *             The exception thrown when an error occurred during a web
	 *             service method call
	 */
	public Task taskUpdate(Task updateTask) throws WSException, IOException, URISyntaxException  {
		// Generate the API URL
		String url = String.format("%s/tasks/%d.xml", getHttpServiceRootV2(), updateTask.getId());

		// Serialize the task data as an xml element compatible to nass API
		int id = updateTask.getId();
		// The id is hidden while the XML is built and carried by the URL instead; it is restored
		// on the next line but one.
		updateTask.setId(-1);
		String updateXml = updateTask.toXmlElement();
		// Restores the caller's id, so the task is not left with -1 after the update.
		updateTask.setId(id);

		// Call the web service (task's update) then handle the generated
		// answer
		InputStream updatedXml = webMethods.putXml(url, this.getLogin(), this.getPassword(), updateXml);
		
		// Fill the data relative to the current task
		return Task.fromXmlElement(updatedXml);
	}

	/**
	 * Delete on a task.
	 * 
	 * @param taskId
	 *            The id of the task to delete
	 * @return The deletion result (true/false)
	 */
	public boolean taskDeleteById(int taskId)  {
		// Generate the API URL
		String url = String.format("%s/tasks/%d.xml", getHttpServiceRootV2() , taskId);

		// Call the web service (task's deletion)
		return webMethods.delete(url, this.getLogin(), this.getPassword());
	}

	/**
	 * Get a submission list from the webservice.
	 * 
	 * @param startIndex
	 *            Index of the first desired submission (the 1st submission has
	 *            index 0)
	 * @param pageSize   Number of desired submissions
	 * @param structureId StructureId used to filter the responses
	 * @param createdAfter date to use for filtering responses
	 * @return A <code>SubmissionList</code> instance containing submissions and
	 *         pagination data
	 */
	public Submission.SubmissionList submissionGetList(int startIndex, int pageSize, int structureId, String createdAfter) throws IOException, XmlPullParserException, ParseException, URISyntaxException { 
		// Generate the API URL
		String url = String.format("%s/submissions/list.xml?startIndex=%d&pageSize=%d",
				getHttpServiceRootV2(), startIndex, pageSize);
		
		// A structure id of 0 leaves the list unfiltered by structure.
		if (structureId != 0)
			url += "&structureId="+structureId;
		
		// A date that cannot be read is thrown back, as in taskGetList.
		if (createdAfter != null) {
			Date submissionDate = DateUtils.parseDate(createdAfter);
			// The query key is "created_After", unlike "startDate_after" in the task list.
			url += "&created_After="+ URLEncoder.encode(DateUtils.toString(submissionDate), "UTF-8");
		}
		
		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return Submission.SubmissionList.fromXmlElement(xmlData);
	}

	/**
	 * Get a submission by providing its id from the webservice.
	 * 
	 * @param submissionId
	 *            The id of the submission
	 * 
	 * @return The corresponding <code>Submission</code> instance
	 */
	public Submission submissionGetById(long submissionId) throws IOException, XmlPullParserException, ParseException, URISyntaxException {
		// Generate the API URL
		String url = String.format("%s/submissions/%d.xml", getHttpServiceRootV2(), submissionId);

		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return Submission.fromXmlElement(xmlData);
	}

	/**
	 * Inserts a new submission.
	 * 
	 * @param newSubmission
	 *            Submission to insert, submissionId must not be filled
	 * 
	 * @return The created submission
	 * @throws WSException 
	 *             The exception thrown when an error occurred during a web
	 *             service method call
	 */
	public Submission submissionInsert(Submission newSubmission) throws WSException, IOException, XmlPullParserException, ParseException, URISyntaxException {
		// Generate the API URL
		String url = String.format("%s/submissions/", getHttpServiceRootV2());

		// Serialize the submission data as an xml element compatible to nass API
		String newSubmissionXml = newSubmission.toXmlElement();

		// Call the web service (submission's creation) then handle the
		// generated answer
		InputStream createdXml = webMethods.postXml(url, this.getLogin(), this.getPassword(), newSubmissionXml);
		
		// Parse the answer and return the instance
		return Submission.fromXmlElement(createdXml);
	}

	/**
	 * Update a submission.
	 * 
	 * @param updateSubmission
	 *            Submission to Update, submissionId must be filled
	 * 
	 * @return The updated submission
	 * @throws WSException 
	 *             The exception thrown when an error occurred during a web
	 *             service method call
	 */
	public Submission submissionUpdate(Submission updateSubmission) throws WSException, IOException, XmlPullParserException, ParseException, URISyntaxException {
		// Generate the API URL
		String url = String.format("%s/submissions/%d.xml", getHttpServiceRootV2(), updateSubmission.getId());

		// Serialize the submission data as an xml element compatible to nass
		// API
		long id = updateSubmission.getId();
		// Same id-hiding step as the other updates; the long literal matches the long id of a
		// submission.
		updateSubmission.setId(-1L);
		String updateXml = updateSubmission.toXmlElement();
		// Restores the caller's id before the request is sent.
		updateSubmission.setId(id);

		// Call the web service (submission's update) then handle the generated
		// answer
		InputStream updatedXml = webMethods.putXml(url, this.getLogin(), this.getPassword(), updateXml);
		
		// Parse the answer and return the instance
		return Submission.fromXmlElement(updatedXml);
	}

	/**
	 * Delete on a submission.
	 * 
	 * @param submissionId
	 *            The id of the submission to delete
	 * @return The deletion result (true/false)
	 */
	public boolean submissionDeleteById(int submissionId)  {
		// Generate the API URL
		String url = String.format("%s/submissions/%d.xml", getHttpServiceRootV2() , submissionId);

		// Call the web service (submission's deletion)
		return webMethods.delete(url, this.getLogin(), this.getPassword());
	}
	
	
	/**
	 * Get a relation by providing a submission id.
	 * 
	 * @param submissionId
	 *            The id of the submission
	 * 
	 * @return The corresponding <code>RelationShip</code> instance
	 */
	public Relation.RelationShip relationGetRelationShipBySubmissionId(long submissionId) throws IOException, URISyntaxException, XmlPullParserException, ParseException {
		// Generate the API URL
		String url = String.format("%s/relations/%d.xml", getHttpServiceRootV2(), submissionId);

		// Call the web service
		InputStream xmlData = webMethods.getAnswer(url,this.getLogin(), this.getPassword());

		// Parse the answer and return the instance
		return Relation.RelationShip.fromXmlElement(xmlData);
	}

	/**
	 * This returns the raw JSON stream without parsing it, and the caller is responsible for
	 * reading and closing it.
	 */
	public InputStream getStructures() throws IOException, URISyntaxException  {
		String url = String.format("%s/structures.json", getHttpServiceRootV3());
		return webMethods.getAnswer(url,this.getLogin(), this.getPassword());
	}

	/**
	 * This builds the same URL that getStructures calls, so callers can fetch it themselves.
	 */
	public String getStructuresWSUrl() {
		return String.format("%s/structures.json", getHttpServiceRootV3());
	}

	public InputStream getListItems(long listId) throws IOException, URISyntaxException  {
		String url = String.format("%s/lists/%d.json", getHttpServiceRootV3(), listId);
		return webMethods.getAnswer(url,this.getLogin(), this.getPassword());
	}

	/**
	 * Calls the URL given as the parameter.
	 *  
	 * @param url The URL to call
	 * @return The web service response
	 */
	public InputStream callUrl(String url) throws IOException, URISyntaxException  {
		// The URL is used as given, not joined to either service root, but the stored credentials
		// are still attached.
		return webMethods.getAnswer(url, this.getLogin(), this.getPassword());
	}

}
