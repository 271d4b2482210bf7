# Functions that MARSSimulatorTest calls.
        .data
        .globl words, halves, bytes, doubles, floats, result
words:   .word 1, -2
halves:  .half 3, -4
bytes:   .byte 5, -6
doubles: .double 1.5
floats:  .float 2.5
result:  .word 0

        .text
main:   addi $v1, $a0, 1        # run(null) comes here from the generated main
        li $v0, 10
        syscall
        .globl nothing, store, pushes, misread
nothing: jr $ra
store:  sw $a0, result
        add $v0, $a0, $a0
        jr $ra
pushes: addi $sp, $sp, -16
        sw $s0, 0($sp)
        sw $s1, 4($sp)
        sw $s2, 8($sp)
        sw $ra, 12($sp)
        addi $sp, $sp, 16
        jr $ra
misread: lw $v0, 2($zero)
        jr $ra
