/*
 * AI controller for the computer-controlled squad.
 */
public final class ComputerPlayer {

	private GameScene game;
	private Squad[] units; // The squads of both sides
	private AiState state; // State of the computer controlling the units
	private int[] scores; // Option score for each member
	private int[] distances; // Blocker scores relative to the selected member
	private int[] scoreDiffs; // Score difference to the selected member
	private boolean[] skipped; // Members that may be skipped
	private int[] results; // Results of countPlayers for each member
	private int[] altResults; // Score with the other option for each member

	public ComputerPlayer(GameScene g) {
		// Temporary variables for convenience
		game = g;
		units = game.squads;
		state = game.aiState;
		scores = new int[3];
		distances = new int[3];
		scoreDiffs = new int[3];
		skipped = new boolean[3];
		results = new int[3];
		altResults = new int[3];
	}

	public final void tick(int timePassed) {
		// Reset the cooldown while a mode is set and a unit is selected
		if ((state.mode != 3)
				&& (game.ball.getCarrier() != null))
			state.cooldown = 0;

		if (timePassed < state.cooldown) {
			state.cooldown -= timePassed;
			return;
		}
		// Once the cooldown is spent, 200 is added until it is non-negative again, so overshoot
		// carries into the next period instead of being lost.
		state.cooldown -= timePassed;
		while (state.cooldown < 0)
			state.cooldown += 200;

		int side = units[0].human ? 1 : 0; // The computer plays the side that is not human
		if (state.holdTicks > 0)
			state.holdTicks--;

		if (units[side].attacking)
			planAttack(side);
		else
			planDefense(side);
	} // end tick()

	private final void planAttack(int dSide) {
		int ti = -1, cmd = -1;
		// dm, defProb and the startAction tables are indexed by difficulty, so it must be 0-3.
		int[] dm = { 5, 20, 35, 50 };

		if (units[dSide].isBusy())
			return;

		// A mode is already chosen: switch to mode 3 once the power falls in the threat band
		if (state.mode != 3) {
			int olddp = units[dSide].units[state.mode].velZ;
			if (olddp < 0) {
				olddp = -olddp;
				// A negative power is negated and cut by a quarter, e.g. -800 becomes 800 - 200 =
				// 600. estimateHitChance reduces a negative dRange in the same way.
				olddp -= olddp >> 2;
			}

			// Each band matches a threat value set in startAction (0, 601, 1501, 3201). The open
			// bounds keep the rolled threat's own band: threat 601 switches to mode 3 for power
			// 600-1499.
			int tp1 = -1, tp2 = 600;
			if (state.threat < 600) {
				tp1 = -1;
				tp2 = 600;
			} else if (state.threat < 1500) {
				tp1 = 599;
				tp2 = 1500;
			} else if (state.threat < 3200) {
				tp1 = 1499;
				tp2 = 3200;
			} else {
				tp1 = 3199;
				tp2 = 51200;
			}

			if (olddp > tp1 && olddp < tp2) {
				game.inputHandler.queueCommand(28, 8);
				state.mode = 3;
			}
			return;
		} // End if mode != 3

		// Phase 6 means an action was decided earlier and is waiting for holdTicks to reach 0;
		// after the action starts the phase always returns to 0.
		if (state.phase == 6 && state.holdTicks == 0) {
			for (int z = 0; z < 3; z++)
				if (units[dSide].units[z] == game.ball
						.getCarrier()) {
					ti = z;
					break;
				}

			if (ti != -1)
				startAction(ti);

			state.phase = 0;
			return;
		}

		else if ((game.ball.getCarrier() != null)
				&& (state.phase == 0)) {
			// First decide which mode to use
			int dMode = selectMode(dSide,
					game.teams[units[dSide].team].level);
			if (dMode == 3)
				return;

			byte ds1 = game.teams[units[dSide].team].style;
			int dd1 = state.bestDirection(dSide, ds1);
			for (int z = 0; z < 3; z++) {
				int dr1 = rangeBand(dSide, z);
				if (units[dSide].units[z] == game.ball
						.getCarrier())
					ti = z;

				int dp1;
				if (game.menu.difficulty >= 2) {
					if ((dr1 != 0)
							&& ((game.cameraX <= 3000) || (game.cameraY <= 3000)
									|| (state.aggressive == false))) {
						dp1 = state.countPlayers(dSide, z, false);
					} else
						dp1 = state.countPlayers(dSide, z, true);
				}
				else
					dp1 = state.countPlayers(dSide, z, false);
				int dc1 = computePriority(dSide, z, dr1, dp1);
				scores[z] = computeScore(dr1, dp1, dc1, dMode, dd1);

				// Defaults, the selected member keeps these
				distances[z] = 999;
				scoreDiffs[z] = 0;

				if (z != ti) {
					if ((dr1 == 3) && (dp1 == 0))
						skipped[z] = true;

					// Skip with some probability
					else if ((dr1 == 2) && (dp1 == 0)
							&& (game.nextRandom(12) == 0))
						skipped[z] = true;

					else
						skipped[z] = false;
				} else
					skipped[z] = false;
			}

			// A selected member with order 8 or 4 is not considered for starting an action.
			if ((ti <= -1) || (units[dSide].units[ti].order == 8)
					|| (units[dSide].units[ti].order == 4))
				ti = -1;

			if ((ti > -1) && (ti < 3)) {
				// Now decide if we want to start the action

				int dc2, ds2;
				switch (dMode) {
				case 2:
					ds2 = 15;
					dc2 = 20;
					break;
				case 0:
					ds2 = 25;
					dc2 = 30;
					break;
				default:
					ds2 = 20;
					dc2 = 25;
					break;
				}

				if (scores[ti] >= dc2)
					cmd = 50;
				else if (scores[ti] >= ds2)
					cmd = 15;
				else
					cmd = 0;

				// Lower threshold if another target is a lot better
				for (int z = 0; z < 3; z++)
					if ((z != ti)
							&& (scores[z] - (scores[z] >> 2) > scores[ti]))
						cmd -= (cmd >> 2);
				// Often skip the first member
				if ((ti == 0) && (game.cameraX > 8000)
						&& (game.nextRandom(10) < 9))
					cmd = 0;

				if ((game.cameraY < 2000) || (game.cameraX < 2000)) {
					if (cmd < 50)
						cmd = 50;
					if (dd1 == 3) {
						if (game.cameraY < 10000) {
							int tr1 = rangeBand(dSide, ti);
							if (tr1 != 0)
								cmd = 0;
						}
					}
				}

				// Don't abort really good options
				if ((scores[ti] >= 32) && (cmd < 75))
					cmd = 75;

				int ttc = game.nextRandom(100);
				if (ttc < cmd) {
					// Decide to start the action
					state.phase = 6;
					// A hold longer than 1 makes the selected member move to its own cell with
					// order 7 while waiting. A hold of 1 starts the action at once.
					state.holdTicks = state.rollHoldTicks();
					if ((game.cameraY < 3000)
							|| (game.cameraX < 3000))
						state.holdTicks = 1;
					if (state.holdTicks > 5) {
						game.eventCode = 7;
					}
					if (state.holdTicks > 1) {
						int xx = game.ball.getCarrier()
								.getX();
						int yy = game.ball.getCarrier()
								.getY();
						game.ball.getCarrier().setDestination(xx, yy);
						game.ball.getCarrier().order = 7;
					} else {
						startAction(ti);
						state.phase = 0;
						state.holdTicks = 0;
					}
				}

				// Perhaps we want to skip this turn
				else {
					int closeTarget = -1;
					for (int z = 0; z < 3; z++)
						if (skipped[z] == true) {
							// Probability of skipping depends on
							// level of difficulty
							int ds3 = dm[game.menu.difficulty];

							if (dd1 == 3)
								ds3 = 0;

							ttc = game.nextRandom(100);
							if (ttc < ds3)
								closeTarget = z;
						}

					// End turn
					if (closeTarget != -1) {
						game.inputHandler.queueCommand(27, 1);
						return;
					}

					// Rate everyone against the selected member
					for (int z = 0; z < 3; z++) {
						if (z == ti)
							continue;
						distances[z] = blockerScore(dSide, z, ti);
						scoreDiffs[z] = scores[z] - scores[ti];
					}

					// No other member qualifies
					if ((distances[0] >= 3) && (distances[1] >= 3)
							&& (distances[2] >= 3)) {
						int attackAnyway = 0;
						if (units[dSide].units[ti].order == 11) {
							if ((units[dSide].units[ti].counter > 500)
									&& (game.cameraY > 5000) && (game.cameraX > 3500)
									&& (state.countPlayers(dSide, ti, false) > 0)
									&& (game.nextRandom(8) == 0))
								attackAnyway = 1;
						} else if ((units[dSide].units[ti].order == 0)
								&& (state.countPlayers(dSide, ti, false) > 0)
								&& (game.cameraY > 5000) && (game.cameraX > 3500)) {
							int targeted = 0;
							for (int u = 0; u < 3; u++)
								if (state.targets[u] == ti)
									targeted++;
							if ((targeted > 1) && (game.nextRandom(75) == 0))
								attackAnyway = 1;
						}

						if (attackAnyway != 0) {
							if (ti == 0)
								game.inputHandler.queueCommand(27, 6);
							else if (ti == 1)
								game.inputHandler.queueCommand(27, 2);
							else
								game.inputHandler.queueCommand(27, 5);
						}
						return;
					}

					// Otherwise, pick the lowest rated member
					if (distances[0] < 3)
						closeTarget = 0;
					if (closeTarget != -1) {
						if ((distances[1] < distances[closeTarget])
								|| ((distances[1] == distances[closeTarget]) && (scoreDiffs[1] > scoreDiffs[closeTarget])))
							closeTarget = 1;
					} else if (distances[1] < 3)
						closeTarget = 1;
					if (closeTarget != -1) {
						if ((distances[2] < distances[closeTarget])
								|| ((distances[2] == distances[closeTarget]) && (scoreDiffs[2] > scoreDiffs[closeTarget])))
							closeTarget = 2;
					} else if (distances[2] < 3)
						closeTarget = 2;

					if (closeTarget != -1) {
						// Set probability based on situation
						int targetChance = 100;
						if (distances[closeTarget] == 0)
							if (scoreDiffs[closeTarget] > 0)
								targetChance = 100;
							else
								targetChance = 10;
						else if (distances[closeTarget] == 1) {
							if (scoreDiffs[closeTarget] > 4)
								targetChance = 20;
							else
								targetChance = 2;
							if (game.menu.difficulty < 2)
								targetChance += targetChance >> 1;
						} else {
							if (scoreDiffs[closeTarget] > 14)
								targetChance = 12;
							else
								targetChance = 1;

							// Adjust based on difficulty
							switch (game.menu.difficulty) {
							case 0:
								targetChance = 50;
								break;
							case 1:
								targetChance += targetChance >> 1;
								break;
							case 3:
								targetChance >>= 2;
								break;
							}
						}

						ttc = game.nextRandom(100);
						if (ttc < targetChance) {
							if (closeTarget == 0)
								game.inputHandler.queueCommand(27, 6);
							else if (closeTarget == 1)
								game.inputHandler.queueCommand(27, 2);
							else
								game.inputHandler.queueCommand(27, 5);
						}
					}

				}
			}
		}
	}

	private final void planDefense(int dSide) {
		int ti = -1;
		int dSide2 = 1 - dSide;
		int ds4 = 0, probability = 0;

		// Random range per difficulty
		int[] defProb = { 25, 20, 14, 8 };

		// Executes the phase decided on an earlier call once holdTicks has run out. Phase 6 also
		// reaches this point and only resets to 0.
		if ((state.phase != 0) && (state.holdTicks == 0)) {
			// Actually perform whatever we decided to do
			if (state.phase == 1) {
				game.inputHandler.queueCommand(27, 8);
			} else if (state.phase == 2) {
				game.inputHandler.cue(25);
			} else if (state.phase == 3) {
				game.inputHandler.cue(23);
			} else if (state.phase == 4) {
				game.inputHandler.cue(24);
			} else if (state.phase == 5) {
				game.inputHandler.cue(26);
			}

			state.phase = 0;
		}

		// Determine what options we think the opponent will select
		for (int z = 0; z < 3; z++) {
			int dr2 = rangeBand(dSide2, z);
			if ((units[dSide2].units[z] == game.ball
					.getCarrier())
					|| ((game.ball.getCarrier() == null) && (units[dSide2].units[z].order == 5)))
				ti = z;

			int dp2 = state.countPlayers(dSide2, z, false);
			int dc2 = computePriority(dSide2, z, dr2, dp2);
			// The opponent is scored with mode 2 and direction 1, so mbMelee supplies the
			// direction weight.
			scores[z] = computeScore(dr2, dp2, dc2, 2, 1);

			// Record the score for the other option too
			results[z] = dp2;
			// altResults holds the score for the option not picked; only options 0 and 1 are
			// considered.
			if (dp2 == 1) {
				altResults[z] = computeScore(dr2, 0, dc2, 2, 1);
			} else {
				altResults[z] = computeScore(dr2, 1, dc2, 2, 1);
			}

			if (z != ti) {
				if ((dr2 == 3) && (dp2 == 0))
					skipped[z] = true;

				// Skip with some probability
				else if ((dr2 == 2) && (dp2 == 0)
						&& (game.nextRandom(12) == 0))
					skipped[z] = true;

				else
					skipped[z] = false;
			} else
				skipped[z] = false;
		}

		int ds5 = -1;
		if (state.attackCooldown > 0)
			state.attackCooldown--;
		if (state.defendCooldown > 0)
			state.defendCooldown--;

		// React to a well scored selected member
		if ((ti != -1) && (scores[ti] > 14)) {
			int chance = 0;
			for (int z = 0; z < 3; z++)
				if (state.targets[z] == ti)
					chance++;

			if (chance == 0)
				chance = 100;
			else if (chance == 1)
				chance = 30;
			else
				chance = 5;

			if (state.defendCooldown > 0)
				chance = 0;

			probability = game.nextRandom(100);
			if (probability < chance) {
				if (ti == 0)
					ds5 = 25;
				else if (ti == 1)
					ds5 = 23;
				else
					ds5 = 24;
			}
		}

		if (ds5 == -1) {
			for (int z = 0; z < 3; z++)
				if (skipped[z] == true) {
					probability = game.nextRandom(100);
					if (probability < 20)
						ds5 = 26;
					// Only the first skipped member gets a roll.
					break;
				}

			if ((ds5 == -1) && (state.attackCooldown == 0)) {
				ds4 = defProb[game.menu.difficulty];
				probability = game.nextRandom(ds4);
				if (probability == 0) {
					// Not busy, so maybe we should start an action

					// Start with default weights
					int deft1 = 5, deft2 = 5, deft3 = 5, deft4 = 1;

					// Exclude the selected member
					if (ti == 0)
						deft1 = 0;
					else if (ti == 1)
						deft2 = 0;
					else if (ti == 2)
						deft3 = 0;

					// Exclude targeted members; a target in mode 3
					// excludes the last option instead
					for (int z = 0; z < 3; z++)
						for (int u = 0; u < 3; u++)
							if (state.targets[z] == u) {
								if (state.modes[z] == 3) {
									deft4 = 0;
								} else if (u == 0)
									deft1 = 0;
								else if (u == 1)
									deft2 = 0;
								else
									deft3 = 0;
							}

					// If the selected member is excluded and all targets are in mode 3, the
					// weights sum to 10. The total is at least 1 only while one weight stays
					// positive, so nextRandom may get 0 when all are excluded.
					probability = game.nextRandom(deft1 + deft2
							+ deft3 + deft4);
					// Finally, actually decide what we should do
					if (probability < deft1)
						ds5 = 25;
					else if (probability < deft1 + deft2)
						ds5 = 23;
					else if (probability < deft1 + deft2 + deft3)
						ds5 = 24;
					else
						ds5 = 26;

					if (game.nextRandom(4) != 0)
						state.attackCooldown = 6;
				}
			}
		}
		if (ds5 == -1)
			return;

		// Tentatively set the chosen action
		if (ds5 == 25)
			state.phase = 2;
		else if (ds5 == 23)
			state.phase = 3;
		else if (ds5 == 24)
			state.phase = 4;
		else
			state.phase = 5;

		if (state.holdTicks <= 0) {
			state.holdTicks = state.rollHoldTicks();
		}

		// Acts only when the hold is exactly 1; a longer hold waits and runs through the
		// pending-phase branch above.
		if (state.holdTicks == 1) {
			if ((game.ball.getCarrier() != null)
					&& (((units[dSide2].units[0].order == 5)
							&& (game.ball.getCarrier() != units[dSide2].units[0]))
					|| ((units[dSide2].units[1].order == 5)
							&& (game.ball.getCarrier() != units[dSide2].units[1]))
					|| ((units[dSide2].units[2].order == 5)
							&& (game.ball.getCarrier() != units[dSide2].units[2])))) {
				// Another member is in order 5: only act on the selected member's own action
				if (((game.ball.getCarrier() == units[dSide2].units[0]) && (ds5 == 25))
						|| ((game.ball.getCarrier() == units[dSide2].units[1]) && (ds5 == 23))
						|| ((game.ball.getCarrier() == units[dSide2].units[2]) && (ds5 == 24)))
					game.inputHandler.cue(ds5);
				state.phase = 0;
				state.holdTicks = 0;
				return;
			}

			// Actually perform the action
			game.inputHandler.cue(ds5);
			state.phase = 0;
			state.holdTicks = 0;
		}
	}

	/**
	 * Returns 2 when weaker, 3 when slightly stronger, 4 when the camera is near an edge, and 0
	 * when much stronger. Otherwise it returns the given mode, with a given 0 turned into 1 under
	 * 5000.
	 */
	public final int selectMode(int dSelMode, int dp2a) {
		int dp2b;
		int dSide2 = 1 - dSelMode;
		int dPow = -1;

		// Default to the given mode
		dp2b = dp2a;

		// Start by comparing general power
		dPow = units[dSelMode].rank - units[dSide2].rank;

		// Opponent significantly stronger
		if (((dPow < -7) && (game.cameraY < 60000))
				|| ((dPow <= -3) && (game.cameraY < 30000)))
			dp2b = 2;
		// Slightly stronger than the opponent
		else if ((dPow > 0) && (dPow < 4)
				&& (game.cameraY < game.cameraX)) {
			dp2b = 3;
		}

		else if ((game.cameraY < 2000) || (game.cameraX < 2000)) {
			dp2b = 4;
		}

		// Significantly stronger than the opponent
		else if (((dPow > 7) && (game.cameraY < 60000))
				|| ((dPow > 3) && (game.cameraY < 30000)))
			dp2b = 0;

		else if ((game.cameraY < 5000) || (game.cameraX < 5000)) {
			if (dp2b == 0)
				dp2b = 1;
		}
		return dp2b;
	}

	/**
	 * Returns 1 on a hit and 0 otherwise, and sets game.eventCode as a side effect.
	 */
	public final int estimateHitChance(int dc3, int de, int dRange) {
		int dRangeBand = rangeBand(de, dc3);
		int dRandNum;
		int dRandLimit;

		// Chance of working out the option instead of using the fallback
		dRandLimit = 5;
		if (units[de].human == true) {
			if (game.menu.difficulty == 0)
				dRandLimit = 25;
			else if (game.menu.difficulty == 1)
				dRandLimit = 10;
			else if (game.menu.difficulty == 3)
				dRandLimit = 3;
		}
		dRandNum = game.nextRandom(dRandLimit);

		int dp3;
		if (dRandNum == 0) {
			dp3 = state.countPlayers(de, dc3, false);
		}

		else {
			dp3 = state.fallback;
		}

		if (units[de].human == true)
			if ((dp3 > 0)
					&& (((units[de].rank + units[1 - de].rank) & 3) == 0)) {
				game.eventCode = 1;
			}
		if (game.eventCode == 7)
			if (dp3 > 0)
				game.eventCode = 0;

		int dPriority = computePriority(de, dc3, dRangeBand, dp3);
		if (units[de].human == true) {
			if (dPriority < 5)
				game.eventCode = 3;
		}

		dRandLimit = state.scaleWeight(dPriority,
				units[de].human, game.menu.difficulty);

		// Base, step and cap depending on range band and option
		int dRand1;
		int dRand2;
		int dRand3, ds8a;
		if (dRangeBand == 0) {
			if (dp3 == 0) {
				dRand1 = 40;
				dRand2 = 6;
				dRand3 = 90;
			} else {
				dRand1 = 0;
				dRand2 = 4;
				dRand3 = 25;
			}
		} else if (dRangeBand == 2) {
			if (dp3 == 0) {
				dRand1 = 72;
				dRand2 = 4;
				dRand3 = 98;
			} else {
				dRand1 = 50;
				dRand2 = 5;
				dRand3 = 95;
			}
		} else if (dp3 == 0) {
			dRand1 = 50;
			dRand2 = 5;
			dRand3 = 95;
		} else {
			dRand1 = 15;
			dRand2 = 3;
			dRand3 = 40;
		}

		// Probability capped by dRand3
		dp3 = dRand1 + dRandLimit * dRand2;
		if (dp3 > dRand3)
			dp3 = dRand3;

		// Reduce probability based on distance
		ds8a = dRange;
		if (dRange < 0) {
			ds8a = -ds8a;
			ds8a -= ds8a >> 2;
		}
		if (ds8a > 600) {
			if (ds8a < 1500) {
				if ((units[de].human == true)
						&& (game.menu.difficulty == 3))
					dp3 -= dp3 >> 2;
				else
					dp3 -= dp3 >> 3;
			}
			else if (ds8a < 3200) {
				if ((units[de].human == true)
						&& (game.menu.difficulty == 3))
					dp3 >>= 1;
				else
					dp3 -= dp3 >> 2;
			} else
				dp3 >>= 2;

			if ((units[de].human == true)
					&& (ds8a >= 1500))
				game.eventCode = 2;
		}

		// Reduce probability by the members' defense and attack counts
		if (units[de].human == true) {
			ds8a = units[de].units[0].shots
					+ units[de].units[1].shots
					+ units[de].units[2].shots;
			if (ds8a > 3) {
				int ds9;
				// A member defending more than half the team's total is penalised; an excess of
				// 3-5 cuts the chance by a quarter.
				if (units[de].units[dc3].shots > ds8a >> 1) {
					ds9 = units[de].units[dc3].shots
							- (ds8a >> 1);
					if (ds9 < 3) {
						dp3 -= dp3 >> 3;
					} else if (ds9 < 6) {
						dp3 -= dp3 >> 2;
					} else if (ds9 < 8) {
						dp3 >>= 1;
					} else {
						dp3 >>= 2;
					}

					game.eventCode = 4;
				}
				if (dRangeBand == 0) {
					ds9 = units[de].units[0].longShots
							+ units[de].units[1].longShots
							+ units[de].units[2].longShots;
					// Attacks above 3/4 of the defense total quarter the chance; above 1/2, they
					// halve it.
					if (ds9 > (ds8a >> 1) + (ds8a >> 2))
						dp3 >>= 2;
					else if (ds9 > (ds8a >> 1))
						dp3 >>= 1;
				}
			}
		}

		// Roll our hit chance
		dRandNum = game.nextRandom(100);
		if (dRandNum < dp3) {
			return 1;
		}

		return 0;
	}

	// Returns a band 0-3 from the cell range of the member
	private final int rangeBand(int dSelMode2, int dp4) {
		int rb;
		// A large cell range gives band 0 and a small one band 3, so higher bands are closer.
		int dStepRange = state.laneDistance(
				units[dSelMode2].units[dp4].getX(),
				units[dSelMode2].units[dp4].getY());

		if (dStepRange >= GameScene.maxSpeed)
			rb = 0;
		else if (dStepRange <= GameScene.stepCount)
			rb = 3;
		else if (dStepRange <= GameScene.defaultSize)
			rb = 2;
		else
			rb = 1;

		return rb;
	}

	// Returns the member's priority value for the range band and option
	private final int computePriority(int dTimeMode, int dStepRange, int dHitRange,
			int dp3) {
		int dRangeBand2 = 9;

		// Band 3 keeps the default 9.
		if ((dHitRange == 0) || (dHitRange == 1))
			dRangeBand2 = units[dTimeMode].units[dStepRange].attack;
		else if (dHitRange == 2) {
			dRangeBand2 = units[dTimeMode].units[dStepRange].defense;
			if (dp3 == 0) {
				if (units[dTimeMode].units[dStepRange].attack > dRangeBand2)
					dRangeBand2 = units[dTimeMode].units[dStepRange].attack;
				if (dRangeBand2 < 6)
					dRangeBand2 = 6;
			}
		}

		return dRangeBand2;
	}

	// Composes a score from the range band, option, priority and direction.
	// The fourth argument is not used.
	private final int computeScore(int dSel1, int dSel2, int dSel3, int dSel4,
			int dSel5) {
		int[] mbBase = { 20, -5, -15, -100 };
		int[] mbCommand = { 30, -100, -100, -100 };
		int[] mbInfluence = { 20, -2, 8, 20 };
		int[] mbMelee = { 10, 0, 10, 20 };
		int[] mbShield = { -10, 10, 15, 25 };
		int[] mbFacing = { 0, -12, -11, -10, -1, 0, 1, 10, 11, 12 };

		// dSel2 indexes mbBase, so it must be 0-3; the shift penalty grows with it, e.g. 15<<1 =
		// 30.
		int dScore = mbBase[dSel2]; // Base weight on the option
		if (dSel2 > 0) {
			if ((game.cameraX > 8000) && (game.cameraY > 8000))
				dScore -= 15 << dSel2;
			else if ((game.cameraX > 6250)
					&& (game.cameraY > 6250))
				dScore -= 8 << dSel2;
		}
		// Then changed depending on the direction value
		switch (dSel5) {
		case 2:
			dScore += mbInfluence[dSel1];
			break;
		case 3:
			dScore += mbCommand[dSel1];
			break;
		case 0:
			dScore += mbShield[dSel1];
			break;
		default:
			dScore += mbMelee[dSel1];
		}

		// Then adjusted by priority, except in range band 3
		if (dSel1 != 3)
			dScore += mbFacing[dSel3];

		return dScore;
	}

	/*
	 * Starts the action in the given mode and rolls the threat level,
	 * with probabilities depending on the difficulty.
	 */
	private final void startAction(int ds5) {
		int[] dRandHi = { 75, 85, 90, 95 };
		int[] dRandMd = { 20, 13, 9, 5 };
		int[] dRandLo = { 4, 1, 1, 0 };
		int ds6; // For the randomly selected value

		game.inputHandler.queueCommand(27, 8);

		// Set the mode
		state.mode = ds5;

		ds6 = game.nextRandom(100);
		// The threat bands are cumulative; on difficulty 0, rolls 0-74 give 0, 75-94 give 601,
		// 95-98 give 1501 and 99 gives 3201.
		if (ds6 < dRandHi[game.menu.difficulty]) {
			state.threat = 0; // This is useful in planAttack()

		} else if (ds6 <
				dRandHi[game.menu.difficulty] + dRandMd[game.menu.difficulty]) {
			state.threat = 601;
		} else if (ds6 < dRandHi[game.menu.difficulty]
				+ dRandMd[game.menu.difficulty] + dRandLo[game.menu.difficulty]) {
			state.threat = 1501;
		} else {
			state.threat = 3201;
		}
		return;
	}

	// Rates opposing members near the line from one member to another
	private final int blockerScore(int dSelMode3, int dp5, int dBuff2) {
		int dSelMode4 = 1 - dSelMode3;
		int dBuff1 = 0;

		int dStepCount = units[dSelMode3].units[dBuff2].getX();
		int dStepSize = units[dSelMode3].units[dBuff2].getY();

		// Get distance to the other member
		int dStepRange2 = GameScene.manhattanDistance(dStepCount,
				dStepSize,
				units[dSelMode3].units[dp5].getX(),
				units[dSelMode3].units[dp5].getY());
		int dp6 = directionCode(
				units[dSelMode3].units[dp5].getX()
						- dStepCount,
				units[dSelMode3].units[dp5].getY()
						- dStepSize);

		for (int z = 0; z < 3; z++) {
			// Get distance to opponent
			int dStepRange = GameScene.manhattanDistance(dStepCount,
					dStepSize,
					units[dSelMode4].units[z].getX(),
					units[dSelMode4].units[z].getY());

			// Only opponents not farther away (with random offset)
			if (dStepRange2 < dStepRange - MathUtil.randomUpTo(4))
				continue;

			int dp7 = directionCode(
					units[dSelMode4].units[z].getX()
							- dStepCount,
					units[dSelMode4].units[z].getY()
							- dStepSize);

			// Same direction
			if (dp6 == dp7) {
				dBuff1 += 5;
				continue;
			}

			int ds7;
			if (dp6 > dp7)
				ds7 = dp6 - dp7;
			else
				ds7 = dp7 - dp6;
			// Directions wrap at 16, so a difference above 14 is adjacent across the 15/0 seam,
			// just like a difference below 2.
			if ((ds7 < 2) || (ds7 > 14)) {
				dBuff1++;
				continue;
			}

			if ((dStepRange2 < 0) && (dBuff2 == 0)
					&& ((ds7 < 3) || (ds7 > 11)))
				dBuff1++;
		}
		return dBuff1;
	}

	// Returns a direction 0-15 where 0 is the positive x axis
	private final int directionCode(int dc4, int dc5) {
		// Axis-aligned offsets
		if (dc4 == 0) {
			if (dc5 > 0)
				return 4;
			return 12;
		}
		if (dc5 == 0) {
			if (dc4 > 0)
				return 0;
			return 8;
		}

		int dc6 = 1, dc7 = 1;
		if (dc4 < 0) {
			dc6 = -1;
			dc4 = -dc4;
		}
		if (dc5 < 0) {
			dc7 = -1;
			dc5 = -dc5;
		}

		// The shift sums approximate tan(11.25 deg) and tan(33.75 deg)

		// Sector 0-4 within the first quadrant
		int dDelta;
		// Sector 0 when dc5 < ~0.199*dc4 (1/8+1/16+1/128), sector 1 when dc5 < ~0.664*dc4
		// (1/2+1/8+1/32+1/128). Example: dc4=128, dc5=20 gives 25, so sector 0; dc5=80 gives 85,
		// so sector 1. The last two tests are the same bounds with the axes swapped.
		if (dc5 < ((dc4 >> 3) + (dc4 >> 4) + (dc4 >> 7)))
			dDelta = 0;
		else if (dc5 < ((dc4 >> 1) + (dc4 >> 3) + (dc4 >> 5) + (dc4 >> 7)))
			dDelta = 1;
		else if (dc4 < ((dc5 >> 3) + (dc5 >> 4) + (dc5 >> 7)))
			dDelta = 4;
		else if (dc4 < ((dc5 >> 1) + (dc5 >> 3) + (dc5 >> 5) + (dc5 >> 7)))
			dDelta = 3;
		else
			dDelta = 2;

		// Adjust for other quadrants
		if ((dDelta == 0) || (dDelta == 4)) {
			if (dDelta == 0) {
				if (dc6 == -1)
					dDelta = 8;
			} else {
				if (dc7 == -1)
					dDelta = 12;
			}
		} else {
			if (dc6 == 1) {
				if (dc7 == -1)
					dDelta = 16 - dDelta;
			} else {
				if (dc7 == 1)
					dDelta = 8 - dDelta;
				else
					dDelta += 8;
			}
		}

		return dDelta;
	}
}
