/*
 * A command whose execute returns the default controller's answer on whether QR plus PIN is
 * available. It passes its parameters, controller, callback and public API id to BaseCommand,
 * which runs it.
 */
package com.microsoft.identity.common.internal.commands

import com.microsoft.identity.common.java.commands.BaseCommand
import com.microsoft.identity.common.java.commands.CommandCallback
import com.microsoft.identity.common.java.commands.parameters.CommandParameters
import com.microsoft.identity.common.java.controllers.BaseController
import com.microsoft.identity.common.java.exception.ClientException

class IsQrPinAvailableCommand(
    parameters: CommandParameters,
    controller: BaseController,
    callback: CommandCallback<*, *>,
    publicApiId: String,
) : BaseCommand<Boolean>(parameters, controller, callback, publicApiId) {

    @Throws(ClientException::class)
    override fun execute(): Boolean {
        return defaultController.isQrPinAvailable()
    }

    /**
     * This command is excluded from ESTS telemetry.
     */
    override fun isEligibleForEstsTelemetry(): Boolean {
        return false
    }
}
