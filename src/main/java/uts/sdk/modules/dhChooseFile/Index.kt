package uts.sdk.modules.dhChooseFile

import io.dcloud.uniapp.IUniError
import io.dcloud.uts.Map
import io.dcloud.uts._uA

val UniErrorSubject: String = "dh-choose-file"
/**
 * Messages keyed by error code; 8020001 is the only code this module raises.
 */
val chooseFileErrors: Map<Number, String> = Map(
    _uA(
        _uA(8020001, "选择文件失败")
    )
)

interface ChooseFileFail : IUniError {
    override val errCode: Number
}
