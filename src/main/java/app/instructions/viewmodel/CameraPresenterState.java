/*
 * Holds the current step's InstructionEnum, NONE by default, and turns it into the list of
 * instruction resources that InstructionView reads when it applies its lock.
 */
package app.instructions.viewmodel;

import androidx.lifecycle.ViewModel;

import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The instruction of the step that the camera screens show.
 */
public class CameraPresenterState extends ViewModel {
    @NotNull
    private InstructionEnum instructionType = InstructionEnum.NONE;

    @NotNull
    public InstructionEnum getInstructionType() {
        return instructionType;
    }

    public void setInstructionType(@NotNull InstructionEnum instructionType) {
        this.instructionType = instructionType;
    }

    /**
     * The instruction texts to show for the step.
     */
    @NotNull
    public List<Integer> getInstructions() {
        // A null resource gives an empty list, which keeps InstructionView unlocked; otherwise the
        // list holds exactly that one id.
        Integer res = instructionType.getInstructionRes();
        return res == null ? Collections.<Integer>emptyList() : Collections.singletonList(res);
    }
}
