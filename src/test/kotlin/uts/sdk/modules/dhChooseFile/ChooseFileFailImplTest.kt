package uts.sdk.modules.dhChooseFile

import org.junit.Assert.assertEquals
import org.junit.Test

class ChooseFileFailImplTest {
	@Test
	fun errorCarriesSubjectCodeAndMessage() {
		val known = ChooseFileFailImpl(8020001)
		assertEquals("dh-choose-file", known.errSubject)
		assertEquals(8020001, known.errCode)
		assertEquals("选择文件失败", known.errMsg)
		// A code missing from chooseFileErrors keeps its code and gets an empty message.
		val unknown = ChooseFileFailImpl(8029999)
		assertEquals(8029999, unknown.errCode)
		assertEquals("", unknown.errMsg)
	}
}
