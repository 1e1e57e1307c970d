/*
 * Appends a line to a text file in the external cache for manual checks. It reads the whole file,
 * adds a line break and the new line, and writes the full text back.
 */
package ru.privara.privara.service.weather_periodic_update

import android.content.Context

import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

/**
 * класс для ручного тестирования своих изменений
 */
object TestingInFile {
	@JvmStatic
	@Throws(IOException::class)
	fun saveInFile(context: Context, fileName: String, newLine: String) {
		val file = File(context.externalCacheDir, "$fileName.txt")
		if (!file.exists())
			file.createNewFile()

		// A read error is printed and gives an empty string, so the append still goes ahead. A
		// new, empty file ends up starting with a line break.
		var text = readFile(file)
		text = "${text}\n${newLine}"

		saveFile(file, text)
	}

	private fun readFile(file: File): String {
		try {
			val text = StringBuffer()
			FileReader(file).use { reader ->
				var c: Int
				while (true) {
					c = reader.read()
					if (c == -1)
						break
					text.append(c.toChar())
				}
			}
			return text.toString()
		} catch (e: IOException) {
			e.printStackTrace()
		}

		return ""
	}

	private fun saveFile(file: File, text: String) {
		try {
			FileWriter(file).use { writer ->
				writer.write(text)
			}
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}
}
