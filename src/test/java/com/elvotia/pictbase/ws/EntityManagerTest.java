/*
 * Calls each EntityManager method against CompanyServer, which is started once for the class,
 * logged in as a single company user, and checks the results against the seeded data. List calls
 * take an offset and a count: a page at offset 1 with count 1 holds the second item of the full
 * list, and its total counts every item. Tests that insert records delete them before they end, so
 * the seeded counts they assert, such as two sites for a client after an insert, hold whatever
 * order the tests run in. One test uses no server at all and checks DateUtils from two threads.
 */
package com.elvotia.pictbase.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elvotia.stubserver.CompanyServer;

/**
 * Every call of EntityManager against the company server's stand-in, as the fieldwork company's
 * user (stubs/server/data/fieldwork: visits 301 and their remarks 302, clients, sites).
 */
public class EntityManagerTest {
	private static final String LOGIN = "agent@fieldwork.example";
	private static final String PASSWORD = "secret3";
	/**
	 * Structure id whose submissions most tests read and copy.
	 */
	private static final int VISIT = 301;
	/**
	 * Base URL returned by ensureStarted, used to build the expected absolute URLs.
	 */
	private static String host;

	private final EntityManager manager = new EntityManager(LOGIN, PASSWORD);

	@BeforeClass
	public static void startServer() throws IOException {
		host = CompanyServer.ensureStarted();
	}

	@Test
	public void clientIsInsertedReadUpdatedListedAndDeleted() throws Exception {
		Client client = new Client();
		client.setName("Bay Garage");
		// The returned client carries the id the server assigned, and later calls address the
		// client by that id.
		Client created = manager.clientInsert(client);
		assertEquals("Bay Garage", manager.clientGetById(created.getId()).getName());

		// Non-ASCII characters, written as Unicode escapes, check that a name survives update and
		// read-back unchanged.
		created.setName("Bay Garage \u0141\u00f3d\u017a");
		assertEquals(created.getId(), manager.clientUpdate(created).getId());
		assertEquals("Bay Garage \u0141\u00f3d\u017a", manager.clientGetById(created.getId()).getName());

		Client.ClientList all = manager.clientGetList(0, 100);
		Client.ClientList page = manager.clientGetList(1, 1);
		assertEquals(all.getTotal(), page.getTotal());
		assertEquals(1, page.size());
		// Offset 1 with count 1 yields the same record as index 1 of the full list.
		assertEquals(all.get(1).getId(), page.get(0).getId());

		assertTrue(manager.clientDeleteById(created.getId()));
	}

	@Test
	public void siteIsInsertedUpdatedListedByClientAndDeleted() throws Exception {
		// Client 311 starts with one seeded site.
		Site.SiteList farm = manager.siteGetList(0, 10, 311);
		assertEquals(1, farm.getTotal());
		assertEquals("Farm office", farm.get(0).getName());

		Site site = new Site();
		site.setClientId(311);
		site.setName("Barn");
		site.setAddress("Hill Lane 2");
		Site created = manager.siteInsert(site);
		created.setAddress("Hill Lane 4");
		assertEquals("Hill Lane 4", manager.siteUpdate(created).getAddress());
		Site.SiteList listed = manager.siteGetList(1, 1, 311);
		// After the insert client 311 has two sites, and the page at offset 1 holds the new one
		// with its updated address.
		assertEquals(2, listed.getTotal());
		assertEquals("Hill Lane 4", listed.get(0).getAddress());
		// Client 310's two sites are not affected by the insert made under client 311.
		assertEquals(2, manager.siteGetList(0, 10, 310).size());

		assertTrue(manager.siteDeleteById(created.getId()));
	}

	@Test
	public void structuresAreReadListedAndGivenAsJsonWithListItems() throws Exception {
		Structure visit = manager.structureGetById(VISIT);
		assertEquals("VISIT", visit.getType());
		// Field system names come back in the structure's field order.
		assertEquals("[Place, Rating, Notes]", visit.getFieldSystemNames().toString());
		assertEquals(2, manager.structureGetList().size());

		assertEquals(host + "/api/v3/structures.json", manager.getStructuresWSUrl());
		JSONArray structures = new JSONArray(Tools.getStringResponse(manager.getStructures()));
		// The second field of the first structure in the JSON is Rating, and its listId selects
		// the list items fetched next.
		JSONObject rating = structures.getJSONObject(0).getJSONArray("fields").getJSONObject(1);
		assertEquals("Rating", rating.getString("systemName"));
		JSONArray items = new JSONObject(Tools.getStringResponse(manager.getListItems(rating.getLong("listId"))))
				.getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals("Poor", items.getJSONObject(1).getString("name"));
	}

	@Test
	public void companyUsersAreListedByPage() throws Exception {
		CompanyUser.CompanyUserList users = manager.companyUserGetList(1, 1);
		assertEquals(2, users.getTotal());
		assertEquals(1, users.size());
		assertEquals("lead@fieldwork.example", users.get(0).getEmail());
		assertEquals(users.get(0).getId(), manager.companyUserGetList(0, 2).get(1).getId());
	}

	@Test
	public void taskIsInsertedListedByDateAndUserUpdatedAndDeleted() throws Exception {
		CompanyUser.CompanyUserList users = manager.companyUserGetList(0, 2);
		// Two tasks, one for each user, on different days and with different UTC offsets.
		Task march = manager.taskInsert(task(users.get(0).getId(), "2024-03-04 09:00:00 +0100"));
		Task may = manager.taskInsert(task(users.get(1).getId(), "2024-05-06 14:00:00 +0200"));
		assertEquals(users.get(1).getId(), may.getCompanyUserId());
		// A task written to XML and parsed back keeps its id.
		assertEquals(may.getId(), Task.fromXmlElement(new ByteArrayInputStream(may.toXmlElement().getBytes("UTF-8"))).getId());

		// The date filter finds only the later task; a user id of 0 applies no user filter, since
		// this query finds the second user's task.
		Task.TaskList after = manager.taskGetList(0, 10, "2024-04-01 00:00:00 +0200", 0);
		assertEquals(1, after.getTotal());
		assertEquals(may.getId(), after.get(0).getId());
		Task.TaskList ofUser = manager.taskGetList(0, 10, null, users.get(0).getId());
		assertEquals(march.getId(), ofUser.get(0).getId());
		assertEquals(1, manager.taskGetList(1, 1, null, 0).size());

		march.setStatus("done");
		march.setStartDate(null);
		assertEquals("done", manager.taskUpdate(march).getStatus());
		// Updating a task with a null start date stores no start date, and it reads back as null.
		assertNull(manager.taskGetList(0, 10, null, users.get(0).getId()).get(0).getStartDate());

		assertTrue(manager.taskDeleteById(march.getId()));
		assertTrue(manager.taskDeleteById(may.getId()));
	}

	private static Task task(int companyUserId, String startDate) throws Exception {
		Task task = new Task();
		task.setCompanyUserId(companyUserId);
		task.setStructureId(VISIT);
		task.setDescription("Visit");
		task.setStartDate(DateUtils.parseDate(startDate));
		return task;
	}

	@Test
	public void datesReadAndWrittenByTwoThreads() throws Exception {
		// Synchronized, because both threads add to it.
		final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			final String date = t == 0 ? "2024-03-04 09:00:00 +0100" : "2012-09-13 13:57:45 +0200";
			// The expected instant is computed once, before the threads start.
			final long time = DateUtils.parseDate(date).getTime();
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 2000; i++) {
						try {
							// Each pass must parse to the same instant and format back to exactly
							// the input string, offset included, while the other thread does the
							// same with a different date.
							if (DateUtils.parseDate(date).getTime() != time || !date.equals(DateUtils.toString(new Date(time)))) {
								wrong.add(date);
							}
						} catch (Exception e) {
							wrong.add(e.toString());
						}
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			// Both threads are joined before the shared list is checked.
			thread.join();
		}
		assertEquals(0, wrong.size());
	}

	@Test
	public void submissionIsInsertedUpdatedListedSinceADateAndDeleted() throws Exception {
		// The first seeded visit serves as a template, and its three dates are set to now before
		// it is inserted.
		Submission first = manager.submissionGetList(0, 1, VISIT, null).get(0);
		Date now = new Date();
		first.setCreatedAt(now);
		first.setSubmissionCreatedAt(now);
		first.setUpdatedAt(now);
		Submission created = manager.submissionInsert(first);
		assertEquals(first.getField("Place").getRawValue(), created.getField("Place").getRawValue());

		created.getField("Place").setRawValue("East gate");
		Submission updated = manager.submissionUpdate(created);
		assertEquals(created.getId(), updated.getId());
		assertEquals("East gate", manager.submissionGetById(created.getId()).getField("Place").getRawValue());

		Submission.SubmissionList visits = manager.submissionGetList(0, 100, VISIT, null);
		Submission.SubmissionList page = manager.submissionGetList(1, 1, VISIT, null);
		assertEquals(visits.getTotal(), page.getTotal());
		assertEquals(visits.get(1).getId(), page.get(0).getId());
		for (Submission visit : visits) {
			assertEquals(VISIT, visit.getStructureId());
		}
		// The since filter is strictly after and works to the second: one second before the
		// creation time lists the new visit, while the creation time itself does not, as at
		// 10:00:04 against 10:00:05.
		String before = DateUtils.toString(new Date(created.getCreatedAt().getTime() - 1000));
		assertTrue(ids(manager.submissionGetList(0, 100, VISIT, before)).contains(created.getId()));
		String at = DateUtils.toString(created.getCreatedAt());
		assertFalse(ids(manager.submissionGetList(0, 100, VISIT, at)).contains(created.getId()));

		// The delete call takes an int, while submission ids are longs.
		assertTrue(manager.submissionDeleteById((int) created.getId()));
	}

	private static List<Long> ids(Submission.SubmissionList submissions) {
		List<Long> ids = new ArrayList<Long>();
		for (Submission submission : submissions) {
			ids.add(submission.getId());
		}
		return ids;
	}

	@Test
	public void relationshipOfASubmission() throws Exception {
		Submission visit = null;
		for (Submission submission : manager.submissionGetList(0, 100, VISIT, null)) {
			// The seeded visit is found by its UID; the rest of the test needs it to exist.
			if ("fw-v1".equals(submission.getUID())) {
				visit = submission;
			}
		}
		Relation.RelationShip relationShip = manager.relationGetRelationShipBySubmissionId(visit.getId());
		assertEquals(2, relationShip.getRelations().size());
		Relation relation = relationShip.getRelations().get(1);
		assertEquals(visit.getId(), relation.getMasterTableId());
		assertEquals("Remark", relation.getDetailTableName());
		assertEquals(3, relationShip.getSubmissions().size());
		Submission remark = relationShip.getSubmissions().get(2);
		// The second relation's detail id points at the third submission of the relationship,
		// which is the remark.
		assertEquals(relation.getDetailTableId(), remark.getId());
		assertEquals("Lights out in aisle 3", remark.getField("Text").getRawValue());
		// Parsing a relation from XML trims the spaces around its name.
		assertEquals("Site remarks", Relation.fromXmlElement(new ByteArrayInputStream(
				"<Relation><RelationName> Site remarks </RelationName></Relation>".getBytes("UTF-8"))).getRelationName());
	}

	@Test
	public void callUrlOnAnAbsoluteUrl() throws Exception {
		// callUrl also accepts an absolute URL, and the authenticate call answers OK.
		assertTrue(new ResponseInfo(Tools.getStringResponse(manager.callUrl(host + "/rest/v1.0/authenticate"))).isOk());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		EntityManager intruder = new EntityManager(LOGIN, "wrong");
		try {
			intruder.clientGetList(0, 10);
			fail();
		} catch (IOException e) {
			// A refused login surfaces as an IOException whose message ends with the HTTP 401
			// code.
			assertTrue(e.getMessage(), e.getMessage().endsWith("(returned code: 401)"));
		}
		// Delete reports the refusal as false instead of throwing.
		assertFalse(intruder.clientDeleteById(310));
	}
}
