/*
 * Holds a single WorkItem under Data rather than a list.
 */
package com.syrevio.luzhoulj.beans;

public class TextGson {
	private WorkItem Data;

	public WorkItem getData() {
		return Data;
	}

	/**
	 * The work item under the Data key.
	 */
	public static class WorkItem {
		/**
		 * Permissions and Created stay raw strings. FormInfo and Orignator are nested objects, and
		 * Orignator uses the same Orignators type as the Users of a Role.
		 */
		private String Permissions;
		private FormInfos FormInfo;
		private String Title;
		private Orignators Orignator;
		private String Created;

		public String getPermissions() {
			return Permissions;
		}

		public FormInfos getFormInfo() {
			return FormInfo;
		}

		public String getTitle() {
			return Title;
		}

		public Orignators getOrignator() {
			return Orignator;
		}

		public String getCreated() {
			return Created;
		}
	}
}
