package com.elvotia.pictbase.ws.example;

import java.io.ByteArrayInputStream;
import java.util.Date;

import com.elvotia.pictbase.ws.EntityManager;
import com.elvotia.pictbase.ws.Submission;

/**
 * An example caller of the ws library: points an EntityManager at a server, lists the
 * submissions of a structure, then inserts one.
 * <p>
 * Usage: ListSubmissionsExample host login password structureId fieldName value, for example
 * against the company server's stand-in:
 * {@code http://localhost:8080 agent@fieldwork.example secret3 301 Place "West yard"}
 */
public class ListSubmissionsExample {

	public static Submission run(String host, String login, String password, int structureId,
			String fieldName, String value) throws Exception {
		EntityManager manager = new EntityManager(login, password);
		manager.setHttpServiceRootV2(host + EntityManager.PICTBASE_URL_PATH_PREFIX_V2);

		Submission.SubmissionList submissions = manager.submissionGetList(0, 20, structureId, null);
		System.out.println(submissions.getTotal() + " submissions in structure " + structureId);
		for (Submission submission : submissions) {
			Submission.Item item = submission.getField(fieldName);
			// A submission that lacks the field prints an empty value rather than failing on null.
			System.out.println(submission.getId() + ": " + (item == null ? "" : item.getRawValue()));
		}

		// A new submission's fields are read from XML, one element per field system name.
		String xml = "<Submission structureId=\"" + structureId + "\"><" + fieldName + ">" + value
				+ "</" + fieldName + "></Submission>";
		Submission submission = Submission.fromXmlElement(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// One Date for all three stamps, so created, submission-created and updated times agree.
		Date now = new Date();
		submission.setCreatedAt(now);
		submission.setSubmissionCreatedAt(now);
		submission.setUpdatedAt(now);
		Submission created = manager.submissionInsert(submission);
		System.out.println("Inserted submission " + created.getId());
		return created;
	}

	public static void main(String[] args) throws Exception {
		// All six arguments are required; a structureId that is not an int throws
		// NumberFormatException.
		run(args[0], args[1], args[2], Integer.parseInt(args[3]), args[4], args[5]);
	}
}
