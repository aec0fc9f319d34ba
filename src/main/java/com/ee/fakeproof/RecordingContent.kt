/*
 * Scans the FakeProof folder in the shared Movies directory and keeps each file there as a
 * Recording, in both a list and a map. Initialization runs a first load, and each later
 * loadRecordings call clears both collections and refills them in place.
 */
package com.ee.fakeproof

import android.os.Environment
import android.util.Log

import java.io.File

/**
 * Recordings stored in the FakeProof folder of the public movies directory.
 *
 */
object RecordingContent {
	val recordings: MutableList<Recording> = ArrayList()
	val recordingsByPath: MutableMap<String, Recording> = HashMap()

	fun loadRecordings(): Boolean {
		recordings.clear()
		recordingsByPath.clear()
		val externalDir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
		val recordingsDir = File(externalDir, "FakeProof")
		// An unreadable or missing folder returns false and leaves both collections empty.
		if (!recordingsDir.canRead()) {
			Log.e("RecordingContent", "Can't read directory")
			return false
		}
		val filesNames = recordingsDir.list()
		if (filesNames != null) {
			// file names in descending order
			for (name in filesNames.sorted().asReversed()) {
				val recordingPath = recordingsDir.absolutePath + "/" + name
				val item = Recording(name, recordingPath)
				recordings.add(item)
				recordingsByPath[item.name] = item
			}
		}
		return true
	}

	/**
	 * Equality and hashCode both use name and fullPath.
	 */
	class Recording(val name: String, val fullPath: String) {
		override fun toString(): String {
			return name
		}

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is Recording) return false

			if (name != other.name) return false
			if (fullPath != other.fullPath) return false

			return true
		}

		override fun hashCode(): Int {
			var result = name.hashCode()
			result = 31 * result + fullPath.hashCode()
			return result
		}
	}

	init {
		loadRecordings()
	}
}
