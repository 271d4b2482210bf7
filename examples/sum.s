# sum: adds the $a1 words at $a0, stores the sum in total and returns it in $v0.
        .data
        .globl array, total
array:  .word 3, 5, 7, 11
total:  .word 0

        .text
        .globl sum
sum:    addi $sp, $sp, -8       # saves $s0 and $s1: 8 bytes of stack
        sw $s0, 0($sp)
        sw $s1, 4($sp)
        li $v0, 0
        move $s0, $a0
        move $s1, $a1
loop:   beqz $s1, done
        lw $t0, 0($s0)
        add $v0, $v0, $t0
        addi $s0, $s0, 4
        addi $s1, $s1, -1
        j loop
done:   sw $v0, total
        lw $s0, 0($sp)
        lw $s1, 4($sp)
        addi $sp, $sp, 8
        jr $ra
